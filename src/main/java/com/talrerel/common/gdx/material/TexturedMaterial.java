package com.talrerel.common.gdx.material;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;

/**
 * A blended material made of one texture.
 */
public class TexturedMaterial extends Material {
  /** Which side of a strip the texture is drawn on. */
  public enum BufferUsage {BACK, FRONT}

  public final Texture texture;

  public TexturedMaterial(final Texture texture) {
    super(TextureAttribute.createDiffuse(texture), new BlendingAttribute());
    this.texture = texture;
  }
}
