/*
 * Two per-node flags for the shader: UV rotation and opacity.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

/**
 * Per-node shader options.
 */
public final class RenderableOptions {
  public boolean rotateUv;
  public boolean enableOpacity;
}
