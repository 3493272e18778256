package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.math.Vector3;

/**
 * Lighting notification listener.
 */
public interface LightingListener
{
  /**
   * Sets the lighting direction.
   * @param direction lighting direction.
   */
  void setLightDirection(final Vector3 direction);

  /**
   * Sets the constrast.
   * @param level contrast level.
   */
  void setContrast(final float level);

  /**
   * Sets the luminosity.
   * @param level luminosity level.
   */
  void setLuminosity(final float level);
}
