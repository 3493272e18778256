package com.talrerel.osmose.visualization.gdxengine.util;

import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.ParentNode;
import com.talrerel.osmose.visualization.gdxengine.util.search.SearchState;

import java.util.HashMap;
import java.util.Map;

/**
 * A tree of boxes in an item's frame, each linked to the owners that may use it.
 */
public final class BoundsNodeHolder {
  public static final class Node {
    public final BoundingBox bounds = new BoundingBox();
    /** Owners allowed in this box (none: any), with what they hold there. */
    public final Map<ParentNode, Object> links = new HashMap<>();
    public final Array<Node> children = new Array<>();

    /** Adds to the search's open list every node of this subtree whose box holds the point. */
    public void expand(final SearchState search) {
      if (!search.visited.add(this) || search.point == null) {
        return;
      }
      if (search.mode == SearchState.Mode.POINT && bounds.contains(search.point)) {
        search.open.add(this);
        search.lastHit = this;
      }
      for (final Node child : children) {
        child.expand(search);
      }
    }
  }

  public final Node root = new Node();
}
