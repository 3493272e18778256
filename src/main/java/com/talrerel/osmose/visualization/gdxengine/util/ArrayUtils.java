package com.talrerel.osmose.visualization.gdxengine.util;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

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
}
