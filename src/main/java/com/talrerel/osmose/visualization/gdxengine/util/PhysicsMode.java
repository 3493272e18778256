package com.talrerel.osmose.visualization.gdxengine.util;

/**
 * How moved furniture meets the others: not at all, by their bounds, or by their anchors.
 */
public final class PhysicsMode {
  public static final int NONE = 0;
  public static final int BOUNDS = 1;
  public static final int ANCHOR = 2;
  public static final int DEFAULT = BOUNDS;
  /** The host's two choices: moved furniture meets the others by their bounds or by their anchors. */
  public static final int SIMPLE = BOUNDS;
  public static final int ADVANCED = ANCHOR;

  private PhysicsMode() {
  }
}
