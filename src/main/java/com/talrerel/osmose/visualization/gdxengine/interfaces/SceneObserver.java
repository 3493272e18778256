package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;

/**
 * A camera pose (position, direction, up, field of view, depth), with the screenshot taken from it
 * when there is one.
 */
public class SceneObserver {
  public Vector3 position = new Vector3();
  public Vector3 direction = new Vector3(0, 0, -1);
  public Vector3 up = new Vector3(0, 1, 0);
  public float fieldOfView;
  public float depth;
  public Pixmap screenshot;

  public SceneObserver() {
  }

  /**
   * Copies the pose into new vectors; the screenshot is shared.
   */
  public SceneObserver(final SceneObserver other) {
    position.set(other.position);
    direction.set(other.direction);
    up.set(other.up);
    fieldOfView = other.fieldOfView;
    depth = other.depth;
    screenshot = other.screenshot;
  }
}
