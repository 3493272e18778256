package com.talrerel.osmose.visualization.gdxengine.capture;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Receives the pixels of a screenshot taken by the engine.
 */
public interface ScreenshotTarget {
  void onScreenshot(Pixmap pixmap);
}
