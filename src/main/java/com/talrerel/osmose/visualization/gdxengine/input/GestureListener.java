package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.math.Vector2;

/**
 * Touch listener made by a screen: it gets the presses of the pointers in view pixels.
 */
public abstract class GestureListener {
  /** Size of the view the pixels are in. */
  public final Vector2 viewportSize = new Vector2();

  protected abstract void onTouchDown(int pointer, Vector2 pixels);

  protected abstract void onTouchUp(int pointer);

  public void dispose() {}
}
