package com.talrerel.osmose.visualization.gdxengine.editor.mask;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * What the photo editor hands back: the mask picture, and the outline of the strokes drawn on it
 * as text (empty when nothing was drawn).
 */
public final class MaskResult {
  public final Pixmap mask;
  public final String maskString;

  public MaskResult(final Pixmap mask, final String maskString) {
    this.mask = mask;
    this.maskString = maskString;
  }
}
