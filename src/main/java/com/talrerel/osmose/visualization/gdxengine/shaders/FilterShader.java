/*
 * Runs a full-screen filter pass over a captured image. The constructor allocates a 1024x1024 RGB
 * framebuffer with a depth buffer to capture into, a SpriteBatch whose projection spans the screen
 * in pixels, and a six-vertex screen quad. applyMode picks the saturation and luminance tone
 * vectors. init must compile the GLSL program before begin; begin binds the textures and starts
 * the program, render uploads the flags and tone vectors and draws the quad, and end stops it. The
 * Renderable passed to render is not read: each call draws the same quad.
 */
package com.talrerel.osmose.visualization.gdxengine.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class FilterShader
  implements Shader
{

  public final FrameBuffer         frameBuffer;
  public final SpriteBatch         batch;
  public final Mesh                mesh;
  public       boolean             antialiasing;
  public       boolean             burn;
  public       boolean             cartoon;
  public       Texture             maskTexture;
  private final Vector3            saturation;
  private final Vector3            luminance;
  private       ShaderProgram      shader;

  /**
   * Creates a new {@link FilterShader}.
   */
  public FilterShader() {
    // capture
    this.frameBuffer = new FrameBuffer(Pixmap.Format.RGB888, 1024, 1024, true);
    // Linear filtering smooths the fixed 1024x1024 capture when the screen-sized quad, whose
    // texture coordinates run 0 to 1, stretches it over the screen.
    this.frameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

    // output
    this.batch = new SpriteBatch();
    // Maps pixel coordinates from 0..width and 0..height onto the screen; it is read later as
    // u_projTrans. Nothing in this class updates it after construction.
    this.batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    // mesh
    this.mesh = new Mesh(
      true,
      6,
      0,
      new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
      new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0")
    );
    // The quad's vertices are in the same pixel units as the batch projection, so after projection
    // it covers the whole screen.
    MaskRenderer.fillQuad(this.mesh, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    // tones
    this.saturation = new Vector3();
    this.luminance = new Vector3();
    // WARM is the starting tone: luminance (1.1, 0.9, 0.7) lifts red and damps blue.
    applyMode(ToneMode.WARM);
  }

  /**
   * Only changes the vectors; the GPU sees them at the next render. Any value other than GREY,
   * BLACK or WARM, such as NEUTRAL (4) or 0, falls through to saturation and luminance of (1, 1,
   * 1).
   */
  public final void applyMode(final int mode) {
    if (mode == ToneMode.GREY) {
      this.saturation.set(.75f, .75f, .75f);
      this.luminance.set(1f, 1f, 1f);
    }
    else if (mode == ToneMode.BLACK) {
      this.saturation.set(0f, 0f, 0f);
      this.luminance.set(1f, 1f, 1f);
    }
    else if (mode == ToneMode.WARM) {
      this.saturation.set(.75f, .65f, .25f);
      this.luminance.set(1.1f, 0.9f, 0.7f);
    }
    else {
      this.saturation.set(1f, 1f, 1f);
      this.luminance.set(1f, 1f, 1f);
    }
  }

  @Override
  public final void init() {
    this.shader = new ShaderProgram(
      Gdx.files.internal(
        "3d/shaders/filter.vertex.glsl"
      ).readString(),
      Gdx.files.internal(
        "3d/shaders/filter.fragment.glsl"
      ).readString()
    );
    // A compile failure throws with the GLSL log, and the failed program stays in the field.
    if (!this.shader.isCompiled()) {
      throw new GdxRuntimeException(this.shader.getLog());
    }
  }

  /**
   * Returning 0 gives this shader no sort order relative to other shaders.
   */
  @Override
  public final int compareTo(final Shader other) {
    return 0;
  }

  @Override
  public final boolean canRender(final Renderable instance) {
    // Accepts every renderable, since render draws the same quad whatever is passed.
    return true;
  }

  @Override
  public final void begin(final Camera camera, final RenderContext context) {
    // The optional mask goes on texture unit 1 and the capture on unit 0; render points the
    // sampler uniforms at these same units.
    if (this.maskTexture != null) {
      this.maskTexture.bind(1);
    }
    this.frameBuffer.getColorBufferTexture().bind(0);
    this.shader.begin();
  }

  @Override
  public final void render(final Renderable renderable) {
    // Each boolean flag is sent as an int, 1 or 0, because it is set with setUniformi.
    if (this.antialiasing) {
      this.shader.setUniformi("u_enable_antialiasing", 1);
    }
    else {
      this.shader.setUniformi("u_enable_antialiasing", 0);
    }

    if (this.cartoon) {
      this.shader.setUniformi("u_enable_cartoon", 1);
    }
    else {
      this.shader.setUniformi("u_enable_cartoon", 0);
    }

    if (this.burn) {
      this.shader.setUniformi("u_enable_burn", 1);
    }
    else {
      this.shader.setUniformi("u_enable_burn", 0);
    }

    this.shader.setUniformf("u_sat", this.saturation);
    this.shader.setUniformf("u_lum", this.luminance);
    this.shader.setUniformMatrix("u_projTrans", this.batch.getProjectionMatrix());
    if (this.maskTexture != null) {
      // u_texture_filter is 1, the unit begin bound the mask to. With no mask it is left unset and
      // only the enable flag is cleared.
      this.shader.setUniformi("u_enable_texture_filering", 1);
      this.shader.setUniformi("u_texture_filter", 1);
    }
    else {
      this.shader.setUniformi("u_enable_texture_filering", 0);
    }
    // Unit 0 holds the framebuffer colour texture bound in begin.
    this.shader.setUniformi("u_texture", 0);
    // Six vertices drawn as GL_TRIANGLES make two triangles that fill the quad.
    this.mesh.render(this.shader, GL20.GL_TRIANGLES);
  }

  @Override
  public final void end() {
    this.shader.end();
  }

  @Override
  public final void dispose() {
    // The shader is null when init never ran, so each resource is checked before it is released.
    if (this.frameBuffer != null) {
      this.frameBuffer.dispose();
    }
    if (this.batch != null) {
      this.batch.dispose();
    }
    if (this.mesh != null) {
      this.mesh.dispose();
    }
    if (this.shader != null) {
      this.shader.dispose();
    }
    if (this.maskTexture != null) {
      this.maskTexture.dispose();
    }
  }

  /**
   * Type of tone modes supported by the {@link FilterShader}.
   */
  public static final class ToneMode
  {

    /**
     * Black colors: shades from black to white.
     */
    public static final int BLACK   = 2;
    /**
     * Reduced colors.
     */
    public static final int GREY    = 1;
    /**
     * No effect.
     */
    public static final int NEUTRAL = 4;
    /**
     * Warm colors: low blue tones, high red tones.
     */
    public static final int WARM    = 3;

    /**
     * Enumeration of valid modes.
     */
    private static final int[] MODES = {
      GREY, BLACK, WARM, NEUTRAL
    };

    /**
     * Gets a copy of the valid modes.
     *
     * @return the valid modes.
     */
    public static int[] values() {
      // Returns a clone, so a caller that edits the array cannot change the mode list.
      return MODES.clone();
    }

    protected ToneMode() {
      super();
    }
  }

}
