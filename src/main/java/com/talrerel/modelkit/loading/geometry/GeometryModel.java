package com.talrerel.modelkit.loading.geometry;

import com.badlogic.gdx.graphics.g3d.model.data.ModelData;

/**
 * The geometry of a model read from a .g3dj file.
 */
public class GeometryModel {
  public final ModelData data;

  public GeometryModel(final ModelData data) {
    this.data = data;
  }
}
