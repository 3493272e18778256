package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;

/**
 * A model as a render item: the instance the model batch draws.
 */
public class ModelItem extends ModelInstance {
  public ModelItem(final Model model) {
    super(model);
  }
}
