package com.talrerel.osmose.visualization.gdxengine.furniture.scenery;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * Size, wall profile and materials of the room drawn around the furniture.
 */
public class RoomSpec {
  public static final class Materials {
    public Material wall = new Material();
    public Material floor = new Material();
  }

  public final Array<Vector3> profile = new Array<>();
  public float width, height, depth;
  public final Materials materials = new Materials();
}
