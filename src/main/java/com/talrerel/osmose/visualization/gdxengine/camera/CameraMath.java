package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * Angles and targets of the orbit camera.
 */
public final class CameraMath {
  private CameraMath() {
  }

  /**
   * The heading of a vector around the vertical axis, in degrees from 0 to 360 (0 along +Z).
   */
  public static float angleOf(final Vector3 vector) {
    final float angle = MathUtils.atan2(vector.x, vector.z) * MathUtils.radiansToDegrees;
    return angle < 0 ? angle + 360f : angle;
  }

  /** Keeps a camera target above the floor. */
  public static void clampTarget(final Vector3 target) {
    target.y = Math.max(target.y, 0f);
  }

  /** Puts a point on the floor. */
  public static void flatten(final Vector3 point) {
    point.y = 0f;
  }
}
