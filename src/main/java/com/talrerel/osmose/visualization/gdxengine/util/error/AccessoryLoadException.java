package com.talrerel.osmose.visualization.gdxengine.util.error;

/**
 * A model that cannot be loaded.
 */
public class AccessoryLoadException extends Exception {
  public AccessoryLoadException(final String message) {
    super(message);
  }
}
