package com.talrerel.osmose.visualization.gdxengine.furniture;

/**
 * The AR page marker of a scene: whether tracking runs, and the indicator shown while the page is
 * searched for.
 */
public class ArTracker {
  public final int sceneIndex;
  public boolean enabled;
  public boolean tracking;
  public boolean indicatorShown;
  public boolean initialized;

  public ArTracker(final int sceneIndex) {
    this.sceneIndex = sceneIndex;
  }

  public void init() {
    initialized = true;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public void showIndicator() {
    indicatorShown = true;
  }

  public void hideIndicator() {
    indicatorShown = false;
  }

  public void release() {
    initialized = enabled = tracking = indicatorShown = false;
  }
}
