package com.talrerel.osmose.visualization.gdxengine.core.graph;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.core.drag.DragState;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

/**
 * Furniture snapped together, the moves asked of the group and its links to other groups.
 */
public class FurnitureGroup {
  public final Array<Furniture2> members = new Array<>();
  public final Array<DragState> drags = new Array<>();
  public final Array<SnapConstraint<?>> constraints = new Array<>();

  public void clear() {
    members.clear();
    drags.clear();
  }

  public void add(final Furniture2 furniture) {
    members.add(furniture);
  }

  /** Takes the move; a piece that is moving already, hidden or not snappable refuses it. */
  public void addDrag(final DragState drag) {
    drag.blocked = drag.furniture == null || drag.furniture.animating || drag.furniture.hidden || !drag.furniture.snappable;
    drags.add(drag);
  }

  public void addConstraint(final SnapConstraint<?> constraint) {
    constraints.add(constraint);
  }

  public Furniture2 getFurniture() {
    return members.size > 0 ? members.first() : null;
  }
}
