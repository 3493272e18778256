package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

/**
 * The selection outline: a box of the given colour around the selected bounds.
 */
public class Highlight extends SceneNode {
  public final BoundingBox2 box;
  public final Color color;

  public Highlight(final BoundingBox2 bounds, final Color color) {
    this.box = bounds.copy();
    this.color = new Color(color);
  }

  /** The outline is a marker: it adds nothing to its group's bounds. */
  @Override
  public BasepointRepresentation getOwner() {
    return null;
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  @Override
  public void rebuild() {}

  @Override
  public boolean pick(final Event performedEvent) {
    return false;
  }

  @Override
  public void dispose() {
    visible = false;
    detach();
  }
}
