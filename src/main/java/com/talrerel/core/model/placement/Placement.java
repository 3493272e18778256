package com.talrerel.core.model.placement;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * A position and rotation read from a model's metadata.
 */
public class Placement {
  public Vector3 position = new Vector3();
  public Quaternion rotation = new Quaternion();
}
