package com.talrerel.osmose.visualization.gdxengine.snap;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.core.drag.DragState;
import com.talrerel.osmose.visualization.gdxengine.core.graph.FurnitureGroup;
import com.talrerel.osmose.visualization.gdxengine.core.graph.SnapConstraint;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

/**
 * Snap furniture together.
 */
public final class FurnitureSnapper {
  /**
   * Reused across calls to hold the drag request and its result, so each use must call reset()
   * first.
   */
  public final FurnitureGroup snapFurniture = new FurnitureGroup();

  public final DragState moveRequest = new DragState();

  public final Vector3 scratchVector = new Vector3();

  /** Pieces already snapped during the current call, so a link is not followed back. */
  private final Array<Furniture2> visited = new Array<>();

  /**
   * Snap the given piece of furniture to each other piece in the set, then recursively snap the
   * newly connected pieces
   *
   * @param parentGroup   group of the given piece
   * @param furniture     piece of furniture to snap
   * @param inputSet      the set of furniture for snapping
   */
  public void snapFurniture(
      FurnitureGroup parentGroup,
      Furniture2 furniture,
      Array<Furniture2> inputSet) {
    // otherBounds is one instance refilled for every candidate, so no box is allocated inside the
    // loop.
    BoundingBox2 bounds = furniture.getBounds();
    BoundingBox2 otherBounds = new BoundingBox2();

    final Array<FurnitureGroup> newSnaps = new Array<>();
    final boolean first = visited.size == 0;
    visited.add(furniture);

    for (final Furniture2 other : inputSet) {
      // Hidden pieces are skipped, and so is the piece itself, so a piece never snaps to itself.
      if (other.hidden || other == furniture || visited.contains(other, true)) {
        continue;
      }

      otherBounds.set(other.getBounds());
      final float distance = bounds.distance((BoundingVolume) otherBounds);

      // snap threshold
      if (distance <= 50.0f) {
        // Offset from this piece to the other one. It is built on a copy, so neither position is
        // changed.
        Vector3 offset = other.getPosition().cpy().sub(furniture.getPosition());

        switch (other.orientation) {
          case floor:
            offset.y = 0.0f;

            // Floor snap: the vertical part is dropped. If one axis term is more than twice the
            // other, for example 3 against 1, the offset is replaced by its projection onto that
            // axis. For 3 against 2 the offset is kept as is.
            if (Math.abs(offset.dot(bounds.axisB.cpy()))
                > (Math.abs(offset.dot(bounds.axisA.cpy())) * 2.0f)) {
              offset.set(bounds.axisB.cpy().scl(offset.dot(bounds.axisB)));
            } else if (Math.abs(offset.dot(bounds.axisA.cpy()))
                > (Math.abs(offset.dot(bounds.axisB.cpy())) * 2.0f)) {
              offset.set(bounds.axisA.cpy().scl(offset.dot(bounds.axisA)));
            }
            break;
          case wall:
            // Wall snap drops z and compares axisB with axisC, using the same two-to-one rule as
            // the floor case.
            offset.z = 0.0f;

            if (Math.abs(offset.dot(bounds.axisB.cpy()))
                > (Math.abs(offset.dot(bounds.axisC.cpy())) * 2.0f)) {
              offset.set(bounds.axisB.cpy().scl(offset.dot(bounds.axisB)));
            } else if (Math.abs(offset.dot(bounds.axisC.cpy()))
                > (Math.abs(offset.dot(bounds.axisB.cpy())) * 2.0f)) {
              offset.set(bounds.axisC.cpy().scl(offset.dot(bounds.axisC)));
            }

            break;
          case floor_and_wall:
            // Pieces on both floor and wall drop y and z and get no axis selection.
            offset.z = 0.0f;
            offset.y = 0.0f;
            break;
          default:
            break;
        }

        // moveRequest is shared, so reset() clears the previous candidate's fields and blocked
        // flag.
        moveRequest.reset();
        moveRequest.kind = DragState.Kind.SNAP;
        moveRequest.furniture = other;
        parentGroup.clear();
        parentGroup.addDrag(moveRequest);
        // Only an unblocked move creates a group. The constraint is registered on both groups so
        // each side sees the link.
        if (!moveRequest.blocked) {
          final FurnitureGroup newGroup = new FurnitureGroup();
          newGroup.add(other);
          visited.add(other);
          final SnapConstraint snapConstraint =
              new SnapConstraint<>(parentGroup, newGroup, SnapConstraint.Type.ALIGN);
          snapConstraint.offset = offset;
          parentGroup.addConstraint(snapConstraint);
          newGroup.addConstraint(snapConstraint);
          newSnaps.add(newGroup);
        }
      }
    }

    // recursively snap connected furniture, depth first
    for (final FurnitureGroup snappedGroup : newSnaps) {
      // Each new group is snapped against the pieces not yet snapped in this call, depth first.
      snapFurniture(snappedGroup, snappedGroup.getFurniture(), inputSet);
    }
    if (first) {
      visited.clear();
    }
  }
}
