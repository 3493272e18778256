package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.RenderableOptions;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

/**
 * Lighting shader for the 3D scene.
 */
public final class SceneShader
  extends DefaultShader
  implements LightingListener
{
  /**
   * Vector used as minimum base of luminosity.
   */
  private static final Vector3 lowLuminosity = new Vector3(0.01f, 0.01f, 0.01f);
  /**
   * Vector used as minimum base of luminosity.
   */
  private static final Vector3 midLuminosity = new Vector3(0.1f, 0.1f, 0.1f);
  /**
   * Default shader.
   */
  private static String defaultFragmentSource;
  /**
   * Default shader.
   */
  private static String defaultVertexSource;
  /**
   * Low detail shader.
   */
  private static String lowDetailFragmentSource;
  /**
   * Low detail shader.
   */
  private static String lowDetailVertexSource;
  /**
   * Medium detail shader.
   */
  private static String midDetailFragmentSource;
  /**
   * Medium detail shader.
   */
  private static String midDetailVertexSource;
  /**
   * Package-private so the provider can set it directly. It is only used for LUM_CUSTOM.
   */
  float                  contrast       = 1f;
  /**
   * Component of the luminosity.
   */
  private final Vector3           luminosity;
  private final FilterRegistry.QualityLevel quality;
  private       Vector3           lightDirection = new Vector3(0, -1, -.5f);

  /**
   * Creates a new {@link SceneShader}.
   *
   * @param renderable the renderable to render.
   * @param config the shader configuration.
   * @param quality the quality level to filter out.
   */
  public SceneShader(final Renderable renderable, final Config config, final FilterRegistry.QualityLevel quality) {
    super(renderable, config);
    this.luminosity = new Vector3();

    // This is a global flag for every ShaderProgram. With it off, setting a uniform the compiled
    // program lacks is skipped instead of throwing, so render can set the same uniforms on every
    // detail level. It is set after super compiles this program, but it is read when uniforms are
    // set.
    ShaderProgram.pedantic = false;
    this.quality = quality;
  }

  /**
   * Gets the default vertex shader.
   *
   * @return the default vertex shader source.
   */
  public static String getDefaultVertexSource() {
    // The file is read on first call and the string is reused by all instances; the other source
    // getters work the same way.
    if (defaultVertexSource == null) {
      defaultVertexSource = Gdx.files.internal("3d/shaders/default.vertex.glsl").readString();
    }
    return defaultVertexSource;
  }

  /**
   * Gets the default fragment shader.
   *
   * @return the default fragment shader source.
   */
  public static String getDefaultFragmentSource() {
    if (defaultFragmentSource == null) {
      defaultFragmentSource = Gdx.files.internal("3d/shaders/default.fragment.glsl").readString();
    }
    return defaultFragmentSource;
  }

  /**
   * Gets the low detail vertex shader.
   *
   * @return the low detail vertex shader source.
   */
  public static String getLowDetailVertexSource() {
    if (lowDetailVertexSource == null) {
      lowDetailVertexSource = Gdx.files.internal("3d/shaders/default_LD.vertex.glsl").readString();
    }
    return lowDetailVertexSource;
  }

  /**
   * Gets the low detail fragment shader.
   *
   * @return the low detail fragment shader source.
   */
  public static String getLowDetailFragmentSource() {
    if (lowDetailFragmentSource == null) {
      lowDetailFragmentSource = Gdx.files.internal("3d/shaders/default_LD.fragment.glsl").readString();
    }
    return lowDetailFragmentSource;
  }

  /**
   * Gets the medium detail vertex shader.
   *
   * @return the medium detail vertex shader source.
   */
  public static String getMidDetailVertexSource() {
    if (midDetailVertexSource == null) {
      midDetailVertexSource = Gdx.files.internal("3d/shaders/default_MD.vertex.glsl").readString();
    }
    return midDetailVertexSource;
  }

  /**
   * Gets the medium detail fragment shader.
   *
   * @return the medium detail fragment shader source.
   */
  public static String getMidDetailFragmentSource() {
    if (midDetailFragmentSource == null) {
      midDetailFragmentSource = Gdx.files.internal("3d/shaders/default_MD.fragment.glsl").readString();
    }
    return midDetailFragmentSource;
  }

  @Override
  public final void begin(final Camera camera, final RenderContext context) {
    super.begin(camera, context);
  }

  @Override
  public final void end() {
    super.end();
  }

  @Override
  public final void render(final Renderable renderable, final Attributes combinedAttributes) {

    // Renderables without userData are not drawn at all. userData must be a RenderSettings.
    if (renderable != null && renderable.userData != null) {

      // inject custom uniforms
      final int state = ((RenderSettings) renderable.userData).state;

      // Low and medium use a fixed base luminosity and contrast 1.06; only LUM_CUSTOM uses the
      // listener values. Any other state sets nothing, so the program keeps the luminosity and
      // contrast it last received.
      if (state == ComponentItems.LuminosityMode.LUM_LOW) {
        program.setUniformf("u_luminosity", lowLuminosity);
        program.setUniformf("u_contrast", 1.06f);
      }
      else if (state == ComponentItems.LuminosityMode.LUM_MEDIUM) {
        program.setUniformf("u_luminosity", midLuminosity);
        program.setUniformf("u_contrast", 1.06f);
      }
      else if (state == ComponentItems.LuminosityMode.LUM_CUSTOM) {
        program.setUniformf("u_luminosity", this.luminosity);
        program.setUniformf("u_contrast", this.contrast);
      }

      // per node info
      if (((RenderSettings) renderable.userData).node != null) {
        final RenderableOptions opt = ((RenderSettings) renderable.userData).node;

        if (opt.rotateUv) {
          program.setUniformi("u_rotate_uv", 1);
        }
        else {
          program.setUniformi("u_rotate_uv", 0);
        }

        if (opt.enableOpacity) {
          program.setUniformi("u_enable_opacity", 1);
        }
        else {
          program.setUniformi("u_enable_opacity", 0);
        }
      }
      else {
        // Without per-node options, UVs are not rotated and opacity is enabled.
        program.setUniformi("u_rotate_uv", 0);
        program.setUniformi("u_enable_opacity", 1);
      }

      // lines
      if (((RenderSettings) renderable.userData).opacity > 0) {
        Gdx.gl.glLineWidth(((RenderSettings) renderable.userData).opacity);
      }

      super.render(renderable, combinedAttributes);
    }

  }

  @Override
  public final void setLuminosity(final float level) {
    // One level fills all three channels: 0.2 gives (0.2, 0.2, 0.2).
    this.luminosity.set(level, level, level);
  }

  @Override
  public final boolean canRender(final Renderable instance) {
    // The quality check keeps one shader per quality level in the provider's cache. A cached
    // shader is only reused for renderables of its own level.
    return super.canRender(instance) && ((RenderSettings) instance.userData).quality == this.quality;
  }

  @Override
  public final void setContrast(final float level) {
    this.contrast = level;
  }

  @Override
  public final void setLightDirection(final Vector3 direction) {
    // Stores a normalized copy, so the caller's vector is untouched: (0, 0, -2) becomes (0, 0,
    // -1).
    lightDirection = direction.cpy().nor();
  }
}
