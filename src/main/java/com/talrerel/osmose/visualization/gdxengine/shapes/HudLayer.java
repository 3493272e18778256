package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

/**
 * Flat elements drawn over the scene, in screen pixels.
 */
public final class HudLayer {
  public final Array<Element> elements = new Array<>();

  /**
   * A texture placed at a screen position.
   */
  public static final class Element {
    public float x;
    public float y;
    public Texture texture;
  }
}
