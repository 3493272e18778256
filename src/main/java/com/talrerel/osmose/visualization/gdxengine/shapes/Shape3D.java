/*
 * Holds one model and the render item built from it; release detaches the piece and disposes the
 * model, after which neither may be used.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.g3d.Model;

/**
 * A 3D piece made of one model.
 */
public class Shape3D extends RenderItem {
  public Model model;
  public ModelItem renderItem;

  @Override
  public ModelItem getNode() {
    return renderItem;
  }

  @Override
  public void release() {
    super.release();
    if (model != null) {
      model.dispose();
      model = null;
    }
    renderItem = null;
  }
}
