package com.talrerel.osmose.visualization.gdxengine.events.poi;

/**
 * A tap on a point of information: the furniture instance that holds it and the point's key.
 */
public final class PoiClickEvent {
  public final long instanceId;
  public final String poiKey;

  public PoiClickEvent(final long instanceId, final String poiKey) {
    this.instanceId = instanceId;
    this.poiKey = poiKey;
  }
}
