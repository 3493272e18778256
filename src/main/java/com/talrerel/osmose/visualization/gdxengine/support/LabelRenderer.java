package com.talrerel.osmose.visualization.gdxengine.support;

import com.talrerel.osmose.visualization.gdxengine.shapes.HudLayer;

/**
 * Draws the engine's labels on a HUD layer, sized by its configuration.
 */
public final class LabelRenderer {
  public final LabelConfig config;
  public final HudLayer hud = new HudLayer();

  public LabelRenderer(final LabelConfig config) {
    this.config = config;
  }

  /**
   * Label settings given to the engine: the label size in pixels.
   */
  public static class LabelConfig {
    public float size;

    public LabelConfig(final float size) {
      this.size = size;
    }
  }
}
