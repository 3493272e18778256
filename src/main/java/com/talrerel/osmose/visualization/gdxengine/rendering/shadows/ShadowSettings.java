package com.talrerel.osmose.visualization.gdxengine.rendering.shadows;

/**
 * The scene's shadow settings as the configurator last set them (SceneLoader.setShadows). The
 * renderer stand-in draws no shadows; it keeps the settings.
 */
public final class ShadowSettings {

  /** The shadow map quality. */
  public enum Quality {
    DEFAULT
  }

  public static volatile ShadowSettings current = new ShadowSettings(false, false, Quality.DEFAULT);

  public final boolean castShadows;
  public final boolean receiveShadows;
  public final Quality quality;

  public ShadowSettings(final boolean castShadows, final boolean receiveShadows,
      final Quality quality) {
    this.castShadows = castShadows;
    this.receiveShadows = receiveShadows;
    this.quality = quality;
  }
}
