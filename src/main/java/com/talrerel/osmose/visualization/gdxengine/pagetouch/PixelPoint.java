/*
 * Immutable, serializable pair of integer pixel coordinates, which TapListener uses to report
 * where a tap landed.
 */
package com.talrerel.osmose.visualization.gdxengine.pagetouch;

import java.io.Serializable;

public final class PixelPoint implements Serializable {
  public final int pixelX;
  public final int pixelY;

  public PixelPoint(final int x, final int y) {
    this.pixelX = x;
    this.pixelY = y;
  }

}
