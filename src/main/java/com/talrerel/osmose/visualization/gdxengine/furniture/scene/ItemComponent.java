package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

/**
 * Marks the item children whose bounds, loading and picking count for their furniture.
 */
public interface ItemComponent {}
