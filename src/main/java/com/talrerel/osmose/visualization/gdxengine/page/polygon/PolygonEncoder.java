package com.talrerel.osmose.visualization.gdxengine.page.polygon;

import com.badlogic.gdx.math.Vector2;

import java.util.List;

/**
 * Writes the corners of a detected page as the text the white page scene is loaded from and the
 * capture stores: each point as "x,y", points joined by ";", in the given order.
 */
public final class PolygonEncoder {

  private PolygonEncoder() {
  }

  public static String encode(final List<Vector2> points) {
    final StringBuilder text = new StringBuilder();
    for (final Vector2 point : points) {
      if (text.length() > 0) {
        text.append(';');
      }
      text.append(point.x).append(',').append(point.y);
    }
    return text.toString();
  }
}
