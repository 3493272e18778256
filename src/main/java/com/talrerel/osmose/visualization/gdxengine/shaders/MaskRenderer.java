/*
 * Lays a mask texture into the depth buffer as a silhouette. create compiles the mask program and
 * builds a screen-sized quad and an orthographic projection, and resize refits both to the new
 * size. create must run before resize or render, since those use the mesh and shader it builds.
 * render does nothing until setTexture supplies a texture. fillQuad is static and also used to
 * size other full-screen quads.
 */
package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;

public final class MaskRenderer
  implements ViewListener
{

  public Mesh           mesh;
  public ShaderProgram  shader;
  public Texture        texture;
  /** Offscreen buffers of the mask pass, when one renders offscreen. */
  public FrameBuffer    maskBuffer, outputBuffer;
  private Matrix4 projection;

  /**
   * Ensures that the mesh provided will target the whole size of the framebuffer.
   *
   * @param mesh          mesh to fill. It must only contain a single quad.
   * @param width         framebuffer width.
   * @param height        framebuffer height
   */
  public static void fillQuad(final Mesh mesh, final float width, final float height) {
    // Each row is x, y, z, u, v, five floats to match the mesh attributes. The rows form triangles
    // (0,h)-(w,h)-(0,0) and (w,h)-(w,0)-(0,0). With 800x600, the first vertex is (0, 600, 0) with
    // uv (0, 1).
    final float[] vertices = {
      0, 0 + height, 0, 0, 1,
      0 + width, 0 + height, 0, 1, 1,
      0, 0, 0, 0, 0,
      0 + width, 0 + height, 0, 1, 1,
      0 + width, 0, 0, 1, 0,
      0, 0, 0, 0, 0
    };

    mesh.setVertices(vertices);
  }

  /**
   * Changes the filtering of the texture that is passed in. Passing null turns render into a
   * no-op.
   */
  public final void setTexture(final Texture texture) {
    this.texture = texture;
    if (this.texture != null) {
      this.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
  }

  @Override
  public final void create() {
    shader = new ShaderProgram(
      Gdx.files.internal("3d/shaders/mask.vertex.glsl").readString(),
      Gdx.files.internal("3d/shaders/mask.fragment.glsl").readString()
    );
    if (!shader.isCompiled()) {
      throw new GdxRuntimeException(shader.getLog());
    }

    // build a quad
    mesh = new Mesh(
      true,
      6,
      0,
      new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
      new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0")
    );
    fillQuad(mesh, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    // projection
    projection = new Matrix4();
    // Pixel-space ortho matching the quad, so the quad covers exactly the screen.
    projection.setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

  }

  @Override
  public final void resize(final int width, final int height) {
    // The mesh is refilled in place, keeping it at six vertices.
    fillQuad(mesh, width, height);

    // projection
    if (projection == null) {
      projection = new Matrix4();
    }
    projection.setToOrtho2D(0, 0, width, height);
  }

  @Override
  public final void pause() {
    // no op
  }

  @Override
  public final void render() {
    if (texture != null) {

      // do the depth test to silhouette
      Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
      // With colour writes off, drawing the mask changes only the depth buffer, giving the
      // silhouette.
      Gdx.gl20.glColorMask(false, false, false, false);

      // render
      texture.bind(0);
      shader.begin();
      shader.setUniformMatrix("u_projTrans", projection);
      // Sampler unit 0 matches texture.bind(0) above.
      shader.setUniformi("u_texture", 0);
      mesh.render(shader, GL20.GL_TRIANGLE_FAN);
      shader.end();
      // Colour writes are turned back on so later drawing is visible again.
      Gdx.gl20.glColorMask(true, true, true, true);
    }
  }

  @Override
  public final void hide() {
    // no op
  }

  @Override
  public final void resume() {
    // no op
  }

  @Override
  public final void dispose() {
    // Fields are nulled after release, so a second dispose does nothing. The texture is not
    // released here.
    if (shader != null) {
      shader.dispose();
      shader = null;
    }
    if (mesh != null) {
      mesh.dispose();
      mesh = null;
    }
  }
}
