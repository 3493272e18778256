package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.core.model.poi.PoiInfo;

/**
 * A point of interest of a furniture: a marker with a handle on screen. A marker is its own
 * owner, so it adds nothing to the bounds of its furniture.
 */
public class PointOfInterest extends BasepointRepresentation {
  /** Where the point's label stands from the point. */
  public final Vector3 offset = new Vector3();

  public PointOfInterest(final PoiInfo info, final Furniture2 parent) {
    this(parent);
    this.name = info.name;
  }

  protected PointOfInterest(final Furniture2 parent) {
    this.parent = parent;
    this.direction.set(0, 1, 0);
  }

  /** Builds the marker's handle. */
  public void preparePoi() {
    createRepresentation(BasepointType.POI);
  }

  @Override
  public PointOfInterest getOwner() {
    return this;
  }
}
