/*
 * Maps each furniture to its selection outline. removeHighlight drops an item's outline, hiding
 * and disposing it, and does nothing when the item has none.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

/**
 * The outlines drawn on the scene's items when their placement is checked (flag 0x10).
 */
public class ItemPicker {
  public static final Color highlightColor = new Color(1f, 0.35f, 0.2f, 1f);

  public final Array<Furniture2> items;
  public int flags;
  public final Map<Furniture2, Highlight> highlights = new HashMap<>();

  public ItemPicker(final Array<Furniture2> items) {
    this.items = items;
  }

  public void removeHighlight(final Furniture2 item) {
    final Highlight highlight = highlights.remove(item);
    if (highlight != null) {
      highlight.hide();
      highlight.dispose();
    }
  }
}
