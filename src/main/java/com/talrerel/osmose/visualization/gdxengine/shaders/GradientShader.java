package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/**
 * The radial gradient drawn behind the scene: the mode of the renderable gives its two colours.
 */
public class GradientShader extends DefaultShader {

  /** Inner and outer colours of a gradient. */
  public static class GradientMode extends DefaultShader.Config {
    public final Color inner = new Color(Color.WHITE);
    public final Color outer = new Color(Color.GRAY);
  }

  public GradientMode mode;

  public GradientShader(final Renderable renderable, final DefaultShader.Config config) {
    super(renderable, config);
  }

  @Override
  public void render(final Renderable renderable, final com.badlogic.gdx.graphics.g3d.Attributes combinedAttributes) {
    if (mode != null) {
      program.setUniformf("u_innerColor", mode.inner);
      program.setUniformf("u_outerColor", mode.outer);
    }
    super.render(renderable, combinedAttributes);
  }
}
