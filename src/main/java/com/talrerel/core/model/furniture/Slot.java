package com.talrerel.core.model.furniture;

import com.talrerel.core.model.placement.Placement;

/**
 * An accessory slot of a furniture, from its metadata.
 */
public class Slot extends Placement {
  public String id;
  public String name;
  public Compatibility compatibility;
}
