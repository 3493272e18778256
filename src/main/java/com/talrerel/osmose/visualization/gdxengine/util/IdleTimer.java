package com.talrerel.osmose.visualization.gdxengine.util;

import com.badlogic.gdx.utils.TimeUtils;

/**
 * Measures the seconds since it was started; reset stops it.
 */
public final class IdleTimer {
  public boolean running;
  private long startMillis;

  public void start() {
    startMillis = TimeUtils.millis();
    running = true;
  }

  public void reset() {
    running = false;
  }

  /** Seconds since start, or 0 when not running. */
  public float elapsed() {
    return running ? TimeUtils.timeSinceMillis(startMillis) / 1000f : 0f;
  }
}
