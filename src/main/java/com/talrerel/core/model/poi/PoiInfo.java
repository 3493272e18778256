package com.talrerel.core.model.poi;

import com.talrerel.core.model.placement.Placement;

/**
 * An information point of interest, from a model's metadata.
 */
public class PoiInfo extends Placement {
  public String name;
}
