package com.talrerel.osmose.visualization.gdxengine.util.error;

/**
 * A model that cannot be loaded.
 */
public class ModelException extends Exception {
  public ModelException(final String message) {
    super(message);
  }
}
