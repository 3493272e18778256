package com.talrerel.modelkit.loading.furniture;

import com.badlogic.gdx.graphics.g3d.model.data.ModelData;

/**
 * A furniture model read from a .g3dj file.
 */
public class FurnitureSource {
  public final ModelData data;

  public FurnitureSource(final ModelData data) {
    this.data = data;
  }
}
