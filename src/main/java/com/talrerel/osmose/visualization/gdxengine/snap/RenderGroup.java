/*
 * Keeps a flat list of points, starting from the eight corners of a valid box, and moves them all
 * in place by a matrix, a translation or a rotation about an origin. add appends copies of another
 * group's points, so later moves of either group leave the other alone. A group with no points
 * counts as invalid.
 */
package com.talrerel.osmose.visualization.gdxengine.snap;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * The render bounds of a node and of its children, as points that move with them.
 */
public class RenderGroup {
  public final Array<Vector3> points = new Array<>();

  public RenderGroup() {}

  public RenderGroup(final BoundingBox2 bounds) {
    if (bounds != null && bounds.isValid()) {
      points.addAll(bounds.getCorners());
    }
  }

  public RenderGroup add(final RenderGroup other) {
    for (final Vector3 p : other.points) {
      points.add(p.cpy());
    }
    return this;
  }

  public RenderGroup transform(final Matrix4 m) {
    for (final Vector3 p : points) {
      p.mul(m);
    }
    return this;
  }

  public RenderGroup translate(final Vector3 t) {
    for (final Vector3 p : points) {
      p.add(t);
    }
    return this;
  }

  public RenderGroup rotateAround(final Vector3 origin, final Quaternion q) {
    for (final Vector3 p : points) {
      p.sub(origin).mul(q).add(origin);
    }
    return this;
  }

  public boolean isValid() {
    return points.size > 0;
  }
}
