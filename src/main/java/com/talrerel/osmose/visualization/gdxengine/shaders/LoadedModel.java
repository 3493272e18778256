/*
 * Draws only the one renderable it was built for, copying its diffuse texture with no lighting.
 * The program is compiled in init, bound with the camera's combined matrix in begin, given the
 * texture unit in render and released in dispose. render needs begin first, because it binds the
 * texture through the context that begin stored.
 */
package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Shader of the AR background quad: it draws the camera texture as it is, in screen space.
 */
public final class LoadedModel implements Shader {
  /**
   * Positions go through the camera's combined matrix, and texture coordinates pass on unchanged.
   */
  private static final String VERTEX = "attribute vec3 a_position;\n"
      + "attribute vec2 a_texCoord0;\n"
      + "uniform mat4 u_projTrans;\n"
      + "varying vec2 v_texCoord;\n"
      + "void main() {\n"
      + "  v_texCoord = a_texCoord0;\n"
      + "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
      + "}\n";
  /**
   * The precision line applies only on GL ES, where fragment shaders have no default float
   * precision.
   */
  private static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
      + "varying vec2 v_texCoord;\n"
      + "uniform sampler2D u_texture;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(u_texture, v_texCoord);\n"
      + "}\n";

  private final Renderable renderable;
  private ShaderProgram program;
  private RenderContext context;

  public LoadedModel(final Renderable renderable) {
    this.renderable = renderable;
  }

  @Override
  public void init() {
    program = new ShaderProgram(VERTEX, FRAGMENT);
    // A failed compile throws with the driver's log instead of drawing with an unusable program.
    if (!program.isCompiled()) {
      throw new GdxRuntimeException(program.getLog());
    }
  }

  @Override
  public int compareTo(final Shader other) {
    // Always 0, so this shader asks for no order against other shaders.
    return 0;
  }

  @Override
  public boolean canRender(final Renderable instance) {
    // Matches by identity, so even an equal copy of the renderable is refused.
    return instance == renderable;
  }

  @Override
  public void begin(final Camera camera, final RenderContext context) {
    this.context = context;
    program.bind();
    program.setUniformMatrix("u_projTrans", camera.combined);
  }

  @Override
  public void render(final Renderable instance) {
    final TextureAttribute texture =
        (TextureAttribute) instance.material.get(TextureAttribute.Diffuse);
    // Without a diffuse texture the sampler keeps whatever unit it had, and the mesh still draws.
    if (texture != null) {
      final Texture picture = texture.textureDescription.texture;
      program.setUniformi("u_texture", context.textureBinder.bind(picture));
    }
    instance.meshPart.render(program);
  }

  @Override
  public void end() {
  }

  @Override
  public void dispose() {
    if (program != null) {
      program.dispose();
      // Nulled so that a second dispose does nothing.
      program = null;
    }
  }
}
