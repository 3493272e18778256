package com.talrerel.common.gdx.geometry;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * Geometry helpers on point lists.
 */
public final class GeometryUtils {
  private GeometryUtils() {}

  /** New points: each one turned by the rotation, then moved by the translation. */
  public static Array<Vector3> transform(final Array<Vector3> points, final Quaternion rotation, final Vector3 translation) {
    final Array<Vector3> result = new Array<>(points.size);
    for (final Vector3 point : points) {
      result.add(point.cpy().mul(rotation).add(translation));
    }
    return result;
  }

  /** The size of the box around the points. */
  public static Vector3 computeDimensions(final Array<Vector3> points) {
    if (points == null || points.size == 0) {
      return new Vector3();
    }
    final Vector3 min = new Vector3(points.first()), max = new Vector3(points.first());
    for (final Vector3 p : points) {
      min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
      max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
    }
    return max.sub(min);
  }
}
