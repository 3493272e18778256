package com.talrerel.osmose.api.engine;

/**
 * What the AR host calls on the 3D engine.
 */
public interface Engine {
  void setCameraTransform(float m00, float m01, float m02, float m03, float m10, float m11,
      float m12, float m13, float m20, float m21, float m22, float m23);

  void setArMode(boolean arMode);
}
