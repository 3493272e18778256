/*
 * Draws a texture stretched over the whole view after each render, once enabled and given a
 * texture; the sprite batch is made on the first such draw and then kept.
 */
package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;

/**
 * A picture drawn over the whole view when enabled (launch flag 0x10).
 */
public final class Overlay implements ViewListener {
  public boolean enabled;
  public SpriteBatch spriteBatch;
  public Texture texture;

  public Overlay(final InputMultiplexer inputs) {
  }

  @Override
  public void onAfterRender() {
    if (enabled && texture != null) {
      if (spriteBatch == null) {
        spriteBatch = new SpriteBatch();
      }
      // Reset every frame so the picture follows the current view size; a 1080×1920 view maps one
      // unit to one pixel.
      spriteBatch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(),
          Gdx.graphics.getHeight());
      spriteBatch.begin();
      spriteBatch.draw(texture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
      spriteBatch.end();
    }
  }
}
