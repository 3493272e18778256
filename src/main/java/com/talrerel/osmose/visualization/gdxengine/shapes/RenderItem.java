package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;

/**
 * A drawable piece attached to an item.
 */
public class RenderItem {
  /** The item the piece belongs to, and the one it draws for (a representation). */
  protected Item owner;
  protected Item model;
  /** Set when the piece must be built again before it is drawn. */
  public boolean dirty = true;

  public void setOwner(final Item owner) {
    this.owner = owner;
  }

  public void setModel(final Item model) {
    this.model = model;
  }

  /** The instance drawn for this piece, its userData the RenderSettings; none by default. */
  public ModelInstance getNode() {
    return null;
  }

  public Item getModel() {
    return model;
  }

  public void release() {
    owner = null;
    model = null;
  }
}
