package com.talrerel.osmose.visualization.gdxengine.core;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

/**
 * Told when a furniture is unloaded from the engine.
 */
public interface FurnitureListener {
  void onFurnitureRemoved(Furniture2 furniture);
}
