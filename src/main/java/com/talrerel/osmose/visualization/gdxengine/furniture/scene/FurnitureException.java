package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

/**
 * A furniture the scene does not hold.
 */
public class FurnitureException extends Exception {
  public FurnitureException(final String message) {
    super(message);
  }
}
