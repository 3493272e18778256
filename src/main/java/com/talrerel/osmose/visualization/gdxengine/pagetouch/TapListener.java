/*
 * Turns touch-down events that land inside the viewport into integer PixelPoint taps and passes
 * them to a callback. Touch-up events are ignored.
 */
package com.talrerel.osmose.visualization.gdxengine.pagetouch;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.input.GestureListener;

public final class TapListener extends GestureListener {

  private TapCallback mCallback;


  public TapListener(final TapCallback tapCallback) {
    super();
    mCallback = tapCallback;
  }

  @Override
  protected final void onTouchDown(final int pointer, final Vector2 pixels) {
    // Only taps inside the viewport are reported.
    if (mCallback != null
        && pixels.x >= 0.0f
        && pixels.x <= viewportSize.x
        && pixels.y >= 0.0f
        && pixels.y <= viewportSize.y) {
      // The cast truncates toward zero, so 12.7 becomes 12. The bounds are inclusive, so a point
      // exactly at viewportSize still passes.
      mCallback.onTap(new PixelPoint((int) pixels.x, (int) pixels.y));
    }
  }

  @Override
  protected final void onTouchUp(final int pointer) {
  }

  @Override
  public final void dispose() {
    super.dispose();
    // Clearing the callback after disposal stops later touches from reaching it.
    mCallback = null;
  }

  public interface TapCallback {
    void onTap(PixelPoint pixel);
  }
}
