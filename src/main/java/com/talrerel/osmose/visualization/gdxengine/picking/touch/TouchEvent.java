package com.talrerel.osmose.visualization.gdxengine.picking.touch;

import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;

/**
 * A touch on the scene: the screen point and the node it picked (none: empty space).
 */
public final class TouchEvent {
  public final int x, y;
  public final SceneNode node;

  public TouchEvent(final int x, final int y, final SceneNode node) {
    this.x = x;
    this.y = y;
    this.node = node;
  }
}
