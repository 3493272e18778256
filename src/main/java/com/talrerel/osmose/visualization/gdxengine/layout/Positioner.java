package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;

/**
 * First listener of the picker: keeps the nearest hit node and its distance, and lets the pick
 * go on to the other listeners.
 */
public final class Positioner extends HandlerRegistry.Handler2 {
  public SceneNode lastHit;
  public float lastDistance = -1;
  public final Vector3 lastPosition = new Vector3();

  @Override
  public boolean onActivate(final ContextStore.Context invoker) {
    lastHit = invoker.firstHit();
    lastDistance = invoker.hits.isEmpty() ? -1 : invoker.hits.firstKey();
    if (lastHit != null) {
      lastPosition.set(lastHit.getWorldPosition());
    }
    return false;
  }

  @Override
  public void dispose() {
    lastHit = null;
  }
}
