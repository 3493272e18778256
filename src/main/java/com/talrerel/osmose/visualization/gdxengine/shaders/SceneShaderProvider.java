/*
 * Chooses and configures 3D shaders by the quality level in each renderable's RenderSettings
 * userData. The constructor builds one shader Config per quality level and adds the provider
 * itself to the shared listener array. createShader makes a new SceneShader for each scene
 * quality, registers it as a listener and seeds it with the stored lighting; gradient renderables
 * all share one lazily created GradientShader. getShader reapplies the stored lighting or gradient
 * mode on every lookup. The setters only store values for later lookups; existing shaders are
 * reached through the listener array.
 */
package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

import java.util.EnumMap;
import java.util.Map;

/**
 * This object handles the different {@link SceneShader} required depending on the
 * quality level.
 */
public final class SceneShaderProvider
  extends DefaultShaderProvider
  implements LightingListener
{
  /**
   * EnumMap keyed by quality level, holding the GLSL sources each shader is built from.
   */
  private final Map<FilterRegistry.QualityLevel, DefaultShader.Config> configs;
  private final Array<LightingListener>      listeners;
  /**
   * Starts at 1.06, the same contrast SceneShader uses for LUM_LOW.
   */
  private       float                        contrast;
  /**
   * SceneShader stores a normalised copy of this, so its length does not matter.
   */
  private       Vector3                      lightDirection = new Vector3(0, 0, -1);
  private       float                        luminosity;
  /**
   * One instance is shared by every gradient renderable; createShader builds it on first use.
   */
  private GradientShader gradientShader;

  /**
   * Creates a new {@link SceneShaderProvider}.
   *
   * @param listeners array of listeners that will be notified when lighting parameter change. Each listener returned by
   *                  {@link #createShader(Renderable)} will be added automatically.
   */
  public SceneShaderProvider(final Array<LightingListener> listeners) {
    super();
    this.listeners = listeners;
    this.luminosity = 0.01f;
    this.contrast = 1.06f;

    // The caller's array is used as is, not copied. Adding the provider means any broadcast over
    // the array also updates the values kept for shaders made later.
    this.listeners.add(this);

    // prepare
    this.configs = new EnumMap<FilterRegistry.QualityLevel, DefaultShader.Config>(FilterRegistry.QualityLevel.class);
    // Every quality level needs a case here. Any other constant reaches the default case and makes
    // construction throw.
    for (FilterRegistry.QualityLevel elem : FilterRegistry.QualityLevel.values()) {
      switch (elem) {
        case SCENE_LOW:
          this.configs
            .put(
              FilterRegistry.QualityLevel.SCENE_LOW,
              new DefaultShader.Config(SceneShader.getLowDetailVertexSource(), SceneShader.getLowDetailFragmentSource())
            );
          break;

        case SCENE_MEDIUM:
          this.configs
            .put(
              FilterRegistry.QualityLevel.SCENE_MEDIUM,
              new DefaultShader.Config(SceneShader.getMidDetailVertexSource(), SceneShader.getMidDetailFragmentSource())
            );
          break;

        case SCENE_HIGH:
          this.configs
            .put(
              FilterRegistry.QualityLevel.SCENE_HIGH,
              new DefaultShader.Config(SceneShader.getDefaultVertexSource(), SceneShader.getDefaultFragmentSource())
            );
          break;

        case GRADIENT_SHADER:
          this.configs
            .put(
              FilterRegistry.QualityLevel.GRADIENT_SHADER,
              new DefaultShader.Config(
                Gdx.files.internal("3d/shaders/radialGradient.vertex.glsl").readString(),
                Gdx.files.internal("3d/shaders/radialGradient.fragment.glsl").readString()
              )
            );
          break;

        default:
          throw new IllegalArgumentException("Unsuported shader type : " + elem);
      }
    }

  }

  @Override
  public final Shader getShader(final Renderable renderable) {
    final Shader shader = super.getShader(renderable);

    // userData must be a RenderSettings, or the cast throws. The gradient shader is shared, so its
    // mode is set again on each lookup for the renderable now asking.
    if (((RenderSettings) renderable.userData).quality == FilterRegistry.QualityLevel.GRADIENT_SHADER) {
      ((GradientShader) shader).mode = (GradientShader.GradientMode) ((RenderSettings) renderable.userData).shaderConfig;
    }
    else {
      ((SceneShader) shader).setLuminosity(this.luminosity);
      ((SceneShader) shader).contrast = this.contrast;
      ((SceneShader) shader).setLightDirection(this.lightDirection);
    }

    // Scene shaders get the stored lighting on every lookup, so values set since creation still
    // apply.
    return shader;
  }

  @Override
  protected final Shader createShader(final Renderable renderable) {
    final Shader shader;

    switch (((RenderSettings) renderable.userData).quality) {
      case SCENE_LOW:
      case SCENE_MEDIUM:
      case SCENE_HIGH:
        // Passing the quality lets SceneShader.canRender reject renderables of another level, so
        // each level gets its own shader.
        shader = new SceneShader(renderable, configs.get(((RenderSettings) renderable.userData).quality), ((RenderSettings) renderable.userData).quality);
        // Registers the new shader so later lighting broadcasts reach it. The array gains one
        // entry per created scene shader.
        this.listeners.add((LightingListener) shader);
        ((SceneShader) shader).setLuminosity(this.luminosity);
        ((SceneShader) shader).contrast = this.contrast;
        ((SceneShader) shader).setLightDirection(this.lightDirection);
        break;

      case GRADIENT_SHADER:
        // Only the first gradient request builds the shader; later ones reuse it with that
        // renderable's mode.
        if (this.gradientShader == null) {
          this.gradientShader = new GradientShader(renderable, configs.get(((RenderSettings) renderable.userData).quality));
        }
        shader = this.gradientShader;
        ((GradientShader) shader).mode = (GradientShader.GradientMode) ((RenderSettings) renderable.userData).shaderConfig;
        break;

      default:
        // The quality came from userData; a level without a case here throws.
        throw new IllegalArgumentException("Unsuported shader type : " + ((RenderSettings) renderable.userData).quality);
    }

    return shader;
  }

  @Override
  public final void setLuminosity(final float level) {
    // Stored only; applied to shaders at the next getShader or createShader.
    this.luminosity = level;
  }

  @Override
  public final void setContrast(final float level) {
    this.contrast = level;
  }

  @Override
  public final void setLightDirection(final Vector3 direction) {
    // Keeps the caller's vector by reference, so changing it later changes what future lookups
    // apply.
    this.lightDirection = direction;
  }
}
