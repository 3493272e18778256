package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.RenderSettings;

/**
 * A model as a render item: the instance the model batch draws, with the render settings the
 * scene shader provider reads.
 */
public class ModelItem extends ModelInstance {
  public ModelItem(final Model model) {
    super(model);
    userData = new RenderSettings();
  }
}
