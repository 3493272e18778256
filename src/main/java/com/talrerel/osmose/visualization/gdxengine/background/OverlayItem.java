package com.talrerel.osmose.visualization.gdxengine.background;

import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;

/**
 * A part of the view that keeps camera state: it saves and restores a pose and hands its cameras
 * to the renderer.
 */
public interface OverlayItem {
  default void capture(SceneObserver observer) {
    saveCameraState(observer);
  }

  void saveCameraState(SceneObserver observer);

  void restoreCameraState(SceneObserver observer);

  void applyToRenderer();

  void refresh();
}
