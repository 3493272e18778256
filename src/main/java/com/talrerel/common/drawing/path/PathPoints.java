package com.talrerel.common.drawing.path;

/**
 * A path drawn on the screen, such as the white page editor's; a new one is empty.
 */
public final class PathPoints {
  private PathPoints() {
  }

  public static PathPoints create() {
    return new PathPoints();
  }
}
