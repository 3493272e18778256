package com.talrerel.osmose.visualization.gdxengine.util.error;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

/**
 * No free place for a furniture in the scene.
 */
public class PlacementException extends Exception {
  public final Furniture2 item;

  public PlacementException(final Furniture2 item) {
    super("No free position for " + item);
    this.item = item;
  }
}
