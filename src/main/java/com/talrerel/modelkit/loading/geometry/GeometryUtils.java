package com.talrerel.modelkit.loading.geometry;

import com.badlogic.gdx.utils.JsonValue;

/**
 * The raw JSON of a geometry or parameter file (.g3dj, .param).
 */
public class GeometryUtils {
  public final JsonValue json;

  public GeometryUtils(final JsonValue json) {
    this.json = json;
  }
}
