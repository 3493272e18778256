package com.talrerel.osmose.visualization.gdxengine.snap;

import com.badlogic.gdx.math.Vector3;

/**
 * A volume whose distance to another can be measured.
 */
public interface BoundingVolume {
  Vector3 getCenter(Vector3 out);
}
