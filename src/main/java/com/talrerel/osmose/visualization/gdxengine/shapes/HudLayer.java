package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

/**
 * Flat elements drawn over the scene, in screen pixels: textures, and lines of text.
 */
public final class HudLayer extends RenderItem {
  public final Array<Element> elements = new Array<>();
  public final Array<TextLine> lines = new Array<>();
  /** The batch the layer is drawn with, made by build. */
  public SpriteBatch batch;
  public float scale = 1f;

  /**
   * A texture placed at a screen position.
   */
  public static final class Element {
    public float x;
    public float y;
    public Texture texture;
  }

  /** A line of text at a screen position, with its measured size. */
  public static final class TextLine {
    public float x;
    public float y;
    public String text;
    public BitmapFont font;
    public float width;
    public float height;
  }

  /** Sets line idx (adding lines up to it); returns its {width, height}. */
  public float[] setLine(final int idx, final float x, final float y, final String text, final BitmapFont font) {
    while (lines.size <= idx) {
      lines.add(new TextLine());
    }
    final TextLine line = lines.get(idx);
    line.x = x;
    line.y = y;
    line.font = font;
    return setText(idx, text);
  }

  /** Changes the text of line idx; returns its new {width, height}. */
  public float[] setText(final int idx, final String text) {
    final TextLine line = lines.get(idx);
    line.text = text;
    if (line.font != null) {
      final GlyphLayout layout = new GlyphLayout(line.font, text);
      line.width = layout.width;
      line.height = layout.height;
    }
    dirty = true;
    return new float[] {line.width, line.height};
  }

  public void build() {
    if (batch == null) {
      batch = new SpriteBatch();
    }
    dirty = true;
  }
}
