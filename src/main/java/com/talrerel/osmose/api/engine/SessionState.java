package com.talrerel.osmose.api.engine;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;

/**
 * The AR camera state the engine reads each frame.
 */
public interface SessionState {
  enum Status {
    NOT_TRACKING, TRACKING
  }

  void update();

  Status getStatus();

  String getTrackingInfo();

  int getWidth();

  int getHeight();

  Texture getCameraTexture();

  Matrix4 getProjection();

  int getOrientation();
}
