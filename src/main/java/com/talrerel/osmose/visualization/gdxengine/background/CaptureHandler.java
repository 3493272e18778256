package com.talrerel.osmose.visualization.gdxengine.background;

import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;

/**
 * Takes a captured pose and picture for the background.
 */
public interface CaptureHandler {
  void resetCamera();

  void setPendingCapture(SceneObserver capture);

  void applyCapture(SceneObserver capture);
}
