package com.talrerel.osmose.visualization.gdxengine.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Space of a furniture split into nested cells, each holding the obstacles (float[6] bounds)
 * that lie wholly inside it and in none of its children.
 */
public final class OccupancyMap {
  private static final int MAX_DEPTH = 4;

  public static final class Cell {
    public final float[] bounds;
    public final Cell parent;
    public final Map<Object, float[]> obstacles = new HashMap<>();
    Cell[] children;
    final int depth;

    Cell(final float[] bounds, final Cell parent, final int depth) {
      this.bounds = bounds.clone();
      this.parent = parent;
      this.depth = depth;
    }

    boolean holds(final float[] box) {
      for (int i = 0; i < 3; i++) {
        if (box[i] < bounds[i] || box[i + 3] > bounds[i + 3]) {
          return false;
        }
      }
      return true;
    }

    /** The deepest cell holding the point, or null when the point is outside. */
    public Cell find(final com.badlogic.gdx.math.Vector3 point) {
      final float[] p = {point.x, point.y, point.z, point.x, point.y, point.z};
      if (!holds(p)) {
        return null;
      }
      if (children != null) {
        for (final Cell child : children) {
          final Cell found = child.find(point);
          if (found != null) {
            return found;
          }
        }
      }
      return this;
    }

    /** The cell with every obstacle of its subtree, for one look at what it holds. */
    public Cell copy() {
      final Cell copy = new Cell(bounds, parent, depth);
      collect(copy.obstacles);
      return copy;
    }

    private void collect(final Map<Object, float[]> into) {
      into.putAll(obstacles);
      if (children != null) {
        for (final Cell child : children) {
          child.collect(into);
        }
      }
    }

    void insert(final Object key, final float[] box) {
      if (depth < MAX_DEPTH) {
        if (children == null) {
          split();
        }
        for (final Cell child : children) {
          if (child.holds(box)) {
            child.insert(key, box);
            return;
          }
        }
      }
      obstacles.put(key, box.clone());
    }

    private void split() {
      children = new Cell[8];
      final float[] mid = new float[3];
      for (int i = 0; i < 3; i++) {
        mid[i] = (bounds[i] + bounds[i + 3]) / 2f;
      }
      for (int c = 0; c < 8; c++) {
        final float[] b = new float[6];
        for (int i = 0; i < 3; i++) {
          final boolean high = (c >> i & 1) != 0;
          b[i] = high ? mid[i] : bounds[i];
          b[i + 3] = high ? bounds[i + 3] : mid[i];
        }
        children[c] = new Cell(b, this, depth + 1);
      }
    }
  }

  public static final class Tree {
    private final Cell root;

    Tree(final float[] bounds) {
      root = new Cell(bounds, null, 0);
    }

    public Cell getRoot() {
      return root;
    }
  }

  public final Tree tree;

  public OccupancyMap(final float[] bounds) {
    tree = new Tree(bounds);
  }

  /** Marks the box as taken; a box reaching outside the map lands in the root cell. */
  public void add(final Object key, final float[] box) {
    tree.getRoot().insert(key, box);
  }
}
