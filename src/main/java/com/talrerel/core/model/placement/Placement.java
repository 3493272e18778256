package com.talrerel.core.model.placement;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * A position and rotation read from a model's metadata.
 */
public class Placement {
  public Vector3 position = new Vector3();
  public Quaternion rotation = new Quaternion();
  /** Tags the placed part carries, and those an anchor must carry to take it (none: any). */
  public List<String> tags = new ArrayList<>();
  public List<String> requiredTags;
}
