package com.talrerel.osmose.visualization.gdxengine.support;

import com.badlogic.gdx.Gdx;

/**
 * Screen density buckets, in dots per inch as Android names them.
 */
public final class Density {
  public static final int LDPI = 120;
  public static final int MDPI = 160;
  public static final int TVDPI = 213;
  public static final int HDPI = 240;
  public static final int XHDPI = 320;
  public static final int XXHDPI = 480;
  public static final int XXXHDPI = 640;
  public static final int MAXIMUM = Integer.MAX_VALUE;

  private Density() {
  }

  /**
   * The bucket of the current screen: the smallest one at or above its density.
   */
  public static int current() {
    final float dpi = Gdx.graphics.getDensity() * MDPI;
    for (final int bucket : new int[] {LDPI, MDPI, TVDPI, HDPI, XHDPI, XXHDPI, XXXHDPI}) {
      if (dpi <= bucket) {
        return bucket;
      }
    }
    return MAXIMUM;
  }
}
