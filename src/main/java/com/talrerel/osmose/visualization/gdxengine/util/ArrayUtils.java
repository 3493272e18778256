package com.talrerel.osmose.visualization.gdxengine.util;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;

import java.util.Collection;
import java.util.List;

/**
 * Small checks on vectors, arrays and collections used across the engine.
 */
public final class ArrayUtils {
  /** The last screen size the engine was resized to. */
  public static int screenWidth;
  public static int screenHeight;

  private ArrayUtils() {
  }

  public static void setScreenSize(final int width, final int height) {
    screenWidth = width;
    screenHeight = height;
  }

  /** A vector with only finite components. */
  public static boolean isValid(final Vector3 vector) {
    return vector != null && Float.isFinite(vector.x) && Float.isFinite(vector.y)
        && Float.isFinite(vector.z);
  }

  public static boolean isZero(final Vector3 vector) {
    return vector.isZero();
  }

  public static boolean isEmpty(final Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmpty(final String text) {
    return text == null || text.isEmpty();
  }

  public static boolean nearlyEqual(final float a, final float b, final float tolerance) {
    return Math.abs(a - b) <= tolerance;
  }

  public static float max(final float first, final float... others) {
    float result = first;
    for (final float value : others) {
      result = Math.max(result, value);
    }
    return result;
  }

  public static <T> boolean contains(final T[] array, final T value) {
    if (array != null) {
      for (final T element : array) {
        if (element == value) {
          return true;
        }
      }
    }
    return false;
  }

  /** The point of the list nearest to the given one, or null for an empty list. */
  public static Vector2 nearest(final List<Vector2> points, final Vector2 point) {
    Vector2 result = null;
    float best = Float.POSITIVE_INFINITY;
    for (final Vector2 candidate : points) {
      final float distance = candidate.dst2(point);
      if (distance < best) {
        best = distance;
        result = candidate;
      }
    }
    return result;
  }

  // Bounds as float[6]: min x, y, z then max x, y, z. -------------------------------------------

  /** Empties the bounds (min above max). */
  public static void resetBounds(final float[] bounds) {
    for (int i = 0; i < 3; i++) {
      bounds[i] = Float.POSITIVE_INFINITY;
      bounds[i + 3] = Float.NEGATIVE_INFINITY;
    }
  }

  public static void extendBounds(final float[] bounds, final float[] other) {
    for (int i = 0; i < 3; i++) {
      bounds[i] = Math.min(bounds[i], other[i]);
      bounds[i + 3] = Math.max(bounds[i + 3], other[i + 3]);
    }
  }

  public static boolean isValidBounds(final float[] bounds) {
    return bounds[0] <= bounds[3] && bounds[1] <= bounds[4] && bounds[2] <= bounds[5];
  }

  public static void setBounds(final float[] bounds, final Vector3 min, final Vector3 max) {
    bounds[0] = min.x;
    bounds[1] = min.y;
    bounds[2] = min.z;
    bounds[3] = max.x;
    bounds[4] = max.y;
    bounds[5] = max.z;
  }

  /** The common part of the two bounds (invalid when they do not meet). */
  public static float[] intersect(final float[] a, final float[] b) {
    final float[] result = new float[6];
    for (int i = 0; i < 3; i++) {
      result[i] = Math.max(a[i], b[i]);
      result[i + 3] = Math.min(a[i + 3], b[i + 3]);
    }
    return result;
  }

  /** Whether the two bounds share a volume (touching faces do not count). */
  public static boolean overlaps(final float[] a, final float[] b) {
    for (int i = 0; i < 3; i++) {
      if (a[i] >= b[i + 3] || b[i] >= a[i + 3]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Pushes one side of the free area (0-2 the min sides, 3-5 the max sides) out to the limit,
   * stopping at the first obstacle met across the other two axes.
   */
  public static void limitSide(final int side, final float[] free, final Array<float[]> obstacles, final float limit) {
    final int axis = side % 3;
    final boolean min = side < 3;
    float reach = limit;
    for (final float[] obstacle : obstacles) {
      boolean across = true;
      for (int other = 0; other < 3; other++) {
        if (other != axis && (obstacle[other] >= free[other + 3] || free[other] >= obstacle[other + 3])) {
          across = false;
        }
      }
      if (!across) {
        continue;
      }
      if (min && obstacle[axis + 3] <= free[axis]) {
        reach = Math.max(reach, obstacle[axis + 3]);
      } else if (!min && obstacle[axis] >= free[axis + 3]) {
        reach = Math.min(reach, obstacle[axis]);
      }
    }
    free[side] = reach;
  }

  public static boolean containsBox(final BoundingBox outer, final BoundingBox inner) {
    return outer.contains(inner);
  }

  /** Whether the anchor's tags hold every required tag, the allowed box (if any) not empty. */
  public static boolean matches(final Collection<String> required, final Collection<String> tags, final BoundingBox allowed) {
    return (required == null || tags.containsAll(required)) && (allowed == null || allowed.isValid());
  }

  public static boolean isNear(final float a, final float b, final float tolerance) {
    return nearlyEqual(a, b, tolerance);
  }
}
