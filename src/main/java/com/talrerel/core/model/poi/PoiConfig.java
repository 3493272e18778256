package com.talrerel.core.model.poi;

import com.badlogic.gdx.utils.Array;

/**
 * Points of interest of a model (JSON beside the model).
 */
public class PoiConfig {
  public Array<PoiAnchor> anchors = new Array<>();
  public Array<PoiInfo> pois = new Array<>();
}
