package com.talrerel.osmose.visualization.gdxengine.background;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

/**
 * The background quad: a full-screen rectangle (centred on the origin, facing the camera) with a
 * vertical gradient, a photo, or the AR camera picture. Each vertex holds a position, a colour
 * and texture coordinates (9 floats).
 */
public final class SceneBuilder implements Disposable {
  private static final long ATTRIBUTES =
      Usage.Position | Usage.ColorUnpacked | Usage.TextureCoordinates;

  public Model model;
  /** Camera projection and display orientation of the AR picture. */
  public Matrix4 projection;
  public int orientation;
  private Texture ownTexture;

  /** A gradient from the top colour to the bottom colour. */
  public SceneBuilder(final float width, final float height, final Color top, final Color bottom) {
    model = quad(width, height, new Material(), top, bottom);
  }

  /** A photo filling the quad. */
  public SceneBuilder(final float width, final float height, final Pixmap photo) {
    ownTexture = new Texture(photo);
    model = quad(width, height, new Material(TextureAttribute.createDiffuse(ownTexture)),
        Color.WHITE, Color.WHITE);
  }

  /** The AR camera picture, as wide as the camera image. */
  public SceneBuilder(final Pixmap.Format format, final Texture cameraTexture, final int width,
      final Matrix4 projection, final int orientation, final int samples) {
    this.projection = projection;
    this.orientation = orientation;
    final float height = cameraTexture != null && cameraTexture.getWidth() > 0
        ? width * (float) cameraTexture.getHeight() / cameraTexture.getWidth() : width;
    final Material material = cameraTexture != null
        ? new Material(TextureAttribute.createDiffuse(cameraTexture)) : new Material();
    model = quad(width, height, material, Color.WHITE, Color.WHITE);
  }

  private static Model quad(final float width, final float height, final Material material,
      final Color top, final Color bottom) {
    final ModelBuilder builder = new ModelBuilder();
    builder.begin();
    final MeshPartBuilder part =
        builder.part("background", GL20.GL_TRIANGLES, ATTRIBUTES, material);
    final float x = width / 2f;
    final float y = height / 2f;
    part.rect(new VertexInfo().setPos(-x, -y, -1f).setCol(bottom).setUV(0f, 1f),
        new VertexInfo().setPos(x, -y, -1f).setCol(bottom).setUV(1f, 1f),
        new VertexInfo().setPos(x, y, -1f).setCol(top).setUV(1f, 0f),
        new VertexInfo().setPos(-x, y, -1f).setCol(top).setUV(0f, 0f));
    return builder.end();
  }

  public void release() {
    dispose();
  }

  @Override
  public void dispose() {
    if (model != null) {
      model.dispose();
      model = null;
    }
    if (ownTexture != null) {
      ownTexture.dispose();
      ownTexture = null;
    }
  }
}
