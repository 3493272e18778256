package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.common.observable.Observable;
import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;

/**
 * The target of the configurator's screenshots: the engine hands it the pixels, and it publishes
 * them to the configurator (scene.SceneLoader.screenshots()).
 */
public final class PartChooserScreen implements ScreenshotTarget {

  /** The screenshots taken for the configurator, the latest last. */
  public static final Observable<Pixmap> SCREENSHOTS = new Observable<>();

  @Override
  public void onScreenshot(final Pixmap pixmap) {
    SCREENSHOTS.set(pixmap);
  }
}
