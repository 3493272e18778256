package com.talrerel.osmose.visualization.gdxengine.util;

import aurelienribon.tweenengine.TweenPath;

/**
 * Tween path for angles in degrees: it goes the short way round, across 0/360.
 */
public final class AnglePath implements TweenPath {
  @Override
  public float compute(final float t, final float[] points, final int pointsCnt) {
    final float from = points[0];
    float delta = (points[pointsCnt - 1] - from) % 360f;
    if (delta > 180f) {
      delta -= 360f;
    } else if (delta < -180f) {
      delta += 360f;
    }
    final float angle = (from + delta * t) % 360f;
    return angle < 0 ? angle + 360f : angle;
  }
}
