package com.talrerel.osmose.visualization.gdxengine.errors;

/**
 * A shape that cannot be built.
 */
public class GraphicsException extends RuntimeException {
  public GraphicsException(final String message) {
    super(message);
  }
}
