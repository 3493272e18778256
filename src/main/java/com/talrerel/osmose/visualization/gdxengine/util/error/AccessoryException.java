package com.talrerel.osmose.visualization.gdxengine.util.error;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;

/**
 * An accessory that cannot be put on (or taken off) a furniture.
 */
public class AccessoryException extends Exception {
  public final LayeredRepresentation accessory;
  public final Furniture2 parent;

  public AccessoryException(final LayeredRepresentation accessory, final Furniture2 parent, final String message) {
    super(message);
    this.accessory = accessory;
    this.parent = parent;
  }
}
