package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * A photo camera: its pose, the sensor height and focal distance that give its field of view, and
 * the photo it took, shown behind the scene.
 */
public class CameraParams {
  public Vector3 position = new Vector3();
  public Quaternion rotation = new Quaternion();
  public float height;
  public float distance;
  public float depth;
  public Pixmap background;
}
