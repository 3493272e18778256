package com.talrerel.osmose.visualization.gdxengine.furniture.overlay;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.shapes.HudLayer;
import com.talrerel.osmose.visualization.gdxengine.shapes.RenderItem;
import com.talrerel.osmose.visualization.gdxengine.errors.GraphicsException;

public final class TextLabel extends Item {

  // FIELDS -------------------------------------------------------------------------------------------------------------
  public float width;
  public float height;
  public Vector2 position;
  HudLayer block;

  // CONSTRUCTEUR -------------------------------------------------------------------------------------------------------
  public TextLabel(final String texte, final BitmapFont font) {
    super();

    this.position = new Vector2();
    this.snappable = false;
    setName("Text2D");
    this.setSelectable(false);
    this.castShadows = false;

    this.block = new HudLayer();
    this.addRenderItem(block);

    final float[] text = this.block.setLine(0, 0, 0, texte, font);
    this.block.build();
    this.width = text[0];
    this.height = text[1];
  }

  // METHODS ------------------------------------------------------------------------------------------------------------
  public final void setPosition(final Vector2 position) {

    this.position.set(position);
    final HudLayer.TextLine line = this.block.lines.get(0);
    // Fails with GraphicsException when the layer has nothing at index 0.
    if (line == null) {
      throw new GraphicsException("Unable to set a text line that do not exists");
    }
    line.x = position.x;
    line.y = position.y;
  }

  /**
   * Left empty so that the label is shown only through refreshLines.
   */
  @Override
  public final void show() {}

  public final void refreshLines() {
    for (RenderItem line : this.renderItems) {
      line.dirty = true;
    }
    super.show();
  }

  public final void setText(final String texte) {
    final float[] text = this.block.setText(0, texte);
    this.width = text[0];
    this.height = text[1];
  }

  @Override
  public final void dispose() {
    super.dispose();
    // The layer's batch is disposed after the base disposal.
    this.block.batch.dispose();
  }

  public final void setScale(final float scale) {
    this.block.scale = scale;
  }
}
