package com.talrerel.osmose.visualization.gdxengine.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Reads the frame just drawn.
 */
public final class Screenshots {
  private Screenshots() {
  }

  /** The pixels of the whole back buffer (at least one pixel). */
  public static Pixmap capture() {
    return Pixmap.createFromFrameBuffer(0, 0, Math.max(1, Gdx.graphics.getBackBufferWidth()),
        Math.max(1, Gdx.graphics.getBackBufferHeight()));
  }
}
