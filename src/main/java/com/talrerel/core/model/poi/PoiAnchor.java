package com.talrerel.core.model.poi;

import com.talrerel.core.model.placement.Placement;

/**
 * An accessory anchor point of interest, from a model's metadata.
 */
public class PoiAnchor extends Placement {
  public String type;
}
