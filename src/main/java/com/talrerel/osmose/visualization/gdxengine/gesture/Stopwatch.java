package com.talrerel.osmose.visualization.gdxengine.gesture;

import com.badlogic.gdx.utils.TimeUtils;

/**
 * Measures the seconds since it was started.
 */
public final class Stopwatch {
  private long startMillis = -1;

  public void reset() {
    startMillis = -1;
  }

  public void start() {
    startMillis = TimeUtils.millis();
  }

  /** Seconds since start, 0 while stopped. */
  public float elapsed() {
    return startMillis < 0 ? 0f : (TimeUtils.millis() - startMillis) / 1000f;
  }
}
