package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.math.Vector3;

/**
 * A copy of an orbit camera's pose and target.
 */
public class CameraState {
  public final Vector3 position = new Vector3();
  public final Vector3 direction = new Vector3();
  public final Vector3 up = new Vector3();
  public final Vector3 target = new Vector3();
}
