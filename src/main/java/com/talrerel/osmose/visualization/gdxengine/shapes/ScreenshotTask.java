package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;
import com.talrerel.osmose.visualization.gdxengine.utils.Screenshots;

/**
 * A screenshot to take once the frame is drawn: its pixels go to the target.
 */
public final class ScreenshotTask implements Runnable {
  private final ScreenshotTarget target;

  public ScreenshotTask(final ScreenshotTarget target) {
    this.target = target;
  }

  @Override
  public void run() {
    target.onScreenshot(Screenshots.capture());
  }
}
