package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

/** Rotates the selected items, optionally snapping them to right angles. */
public final class AngleRotator extends AngleDragController {

  public AngleRotator(final ModelScene modelScene, final Camera camera) {
    super(modelScene, camera);
  }

  /**
   * Calls resetVisuals only when at least one item is selected.
   */
  private void computeAngle() {
    if (scene.selection.handles.size > 0) {
      refreshArcs();
    }
  }

  /**
   * Rotates the bounds3 and the items by totalDegrees about n, around Y on the floor and Z on a
   * wall. Returns the angle actually applied after snapping and collisions. With no items or a
   * zero angle, totalDegrees comes back unchanged and nothing moves.
   */
  @Override
  public final float rotateItems(
      final Array<Furniture2> items,
      final float totalDegrees,
      final Model3D.Orientation orientation,
      final int physicsMode,
      final boolean snap,
      final Vector3 n) {
    float degrees = totalDegrees;

    // Rotate content
    if (items.size > 0 && degrees != 0) {
      switch (orientation) {
        case floor:
          {
            // Read before rotating, so snapAngle can tell whether the bounds3 started on a multiple
            // of 90 degrees.
            final float previousAngle = bounds3.getRotation().getAngleAround(Vector3.Y);
            // Rotate axis around origin.
            bounds3.rotate(n, new Quaternion(Vector3.Y.cpy(), degrees));
            // Check if we passed an angle snapping.
            if (snap) {
              final float correction =
                  snapAngle(this.bounds3, Vector3.Y.cpy(), degrees, previousAngle, n);
              // Apply slight snapping-correction if necessary.
              if (!Float.isInfinite(correction)) {
                degrees += correction;
              }
            }
            break;
          }
        case wall:
          {
            final float previousAngle = bounds3.getRotation().getAngleAround(Vector3.Z);
            // Rotate axis around origin.
            bounds3.rotate(n, new Quaternion(Vector3.Z.cpy(), degrees));
            // Check if we passed an angle snapping.
            if (snap) {
              final float correction =
                  snapAngle(this.bounds3, Vector3.Z.cpy(), degrees, previousAngle, n);
              // Apply slight snapping-correction if necessary.
              if (!Float.isInfinite(correction)) {
                degrees += correction;
              }
            }
            break;
          }
      }

      // Check for collisions
      float delta = degrees;
      for (int i = 0; i < items.size; ++i) {
        // Move in current orientation.
        final Furniture2 item = items.get(i);
        // Each item gets the angle the previous item accepted, so one blocked item limits all that
        // follow.
        delta = moveAlongAxis(item, physicsMode, orientation, delta, n, items);
        // If physics cut the angle by more than 0.1 degree, the earlier items already turned by
        // the larger angle are turned back by the difference. For example, degrees 10 and item 2
        // accepting 6 turns items 0 and 1 by -4.
        if (!ArrayUtils.nearlyEqual(degrees, delta, 0.1f)) {
          // Send back other furnitures.
          final float correction = delta - degrees;
          for (int j = i - 1; j >= 0; j -= 1) {
            moveAlongAxis(
                items.get(j), physicsMode, orientation, correction, n, items);
          }
        }
        degrees = delta;
      }

      computeAngle();
    }

    return degrees;
  }

  /**
   * Within 3 degrees of a multiple of 90, rotates the bounds by the returned correction. Otherwise
   * nothing is rotated and POSITIVE_INFINITY is returned.
   */
  private static float snapAngle(
      final BoundingBox2 bounds,
      final Vector3 axis,
      float delta,
      final float initialDegrees,
      final Vector3 origin) {
    float correction = Float.POSITIVE_INFINITY;
    // Check angular snapping.
    final float degrees =
        bounds.getRotation().getAngleAround(axis);
    if (ArrayUtils.nearlyEqual(degrees % 90, 0, 3)) {
      // Decrease toward axis.
      correction = degrees % 90;
      // If previous angle was axis
      if (ArrayUtils.nearlyEqual(initialDegrees % 90, 0, 0.1f)
          || ArrayUtils.nearlyEqual(initialDegrees % 90, 90, 0.1f)) {
        // If was increasing
        if (!(delta <= 0)) {
          correction *= -1;
        }
        rotateAround(bounds, axis, correction, origin);
      } else {
        // If was decreasing
        if (delta <= 0) {
          correction *= -1;
        }
        rotateAround(bounds, axis, correction, origin);
      }
    } else if (ArrayUtils.nearlyEqual(degrees % 90, 90, 3)) {
      // Increase toward axis.
      correction = 90 - degrees % 90;
      // If previous value was axis
      if (ArrayUtils.nearlyEqual(initialDegrees % 90, 90, 0.1f)
          || ArrayUtils.nearlyEqual(initialDegrees % 90, 0, 0.1f)) {
        // If was increasing
        if (!(delta <= 0)) {
          correction *= -1;
        }
        rotateAround(bounds, axis, correction, origin);
      } else {
        // If was decreasing
        if (delta <= 0) {
          correction *= -1;
        }
        rotateAround(bounds, axis, correction, origin);
      }
    }
    return correction;
  }

  /**
   * Rotate item around orientation-wide axis of rotation.
   *
   * @param item Item to move.
   * @param physicsMode Physics to apply.
   * @param orientation Orientation where treatment is happening.
   * @param delta Relative angle to apply.
   * @param n Origin of the rotation.
   * @return Angle actually applied.
   */
  private static float moveAlongAxis(
      final SceneNode item,
      final int physicsMode,
      final Model3D.Orientation orientation,
      final float delta,
      final Vector3 n,
      final Array<Furniture2> ignore) {
    // Without physics the full delta counts as applied. floor_and_wall and other orientations
    // rotate nothing and still return delta.
    float changeApplied = delta;
    switch (orientation) {
      case floor:
        if (physicsMode != PhysicsMode.NONE) {
          changeApplied = item.rotateWithPhysics(Vector3.Y, delta, n, ignore);
        } else {
          item.rotate(Vector3.Y, delta, n);
        }
        break;
      case wall:
        if (physicsMode != PhysicsMode.NONE) {
          changeApplied = item.rotateWithPhysics(Vector3.Z, delta, n, ignore);
        } else {
          item.rotate(Vector3.Z, delta, n);
        }
        break;
    }
    return changeApplied;
  }

  /**
   * Rotates the bounds around an origin.
   *
   * @param bounds Bounding box to rotate.
   * @param axis Axis of rotation.
   * @param correction Angle of rotation.
   * @param n Origin of the rotation.
   * @return Rotation angle.
   */
  private static float rotateAround(
      final BoundingBox2 bounds,
      final Vector3 axis,
      final float correction,
      final Vector3 n) {
    // Rotate axis around origin.
    bounds.rotate(n, new Quaternion(axis, correction));
    return correction;
  }

  @Override
  public final void refresh() {
    computeAngle();
  }
}
