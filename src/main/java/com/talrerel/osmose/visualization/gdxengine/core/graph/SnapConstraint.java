package com.talrerel.osmose.visualization.gdxengine.core.graph;

import com.badlogic.gdx.math.Vector3;

/**
 * A link between two snapped groups: the second keeps the offset from the first.
 */
public class SnapConstraint<T> {
  public enum Type {ALIGN}

  public final FurnitureGroup from, to;
  public final Type type;
  public Vector3 offset = new Vector3();

  public SnapConstraint(final FurnitureGroup from, final FurnitureGroup to, final Type type) {
    this.from = from;
    this.to = to;
    this.type = type;
  }
}
