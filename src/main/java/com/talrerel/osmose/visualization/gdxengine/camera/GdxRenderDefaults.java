/*
 * Tweens the screen positions and opacities of a furniture's labels. labels() picks the layer, and
 * also filters out selected labels for types 6 and 8. getValues and setValues walk that same list
 * in the same order, so each label's slot in the values array lines up between reading and
 * writing. Position types use two floats per label and the opacity types use one, so the caller's
 * array must have room for that many.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;

/**
 * Tweens the labels of a furniture's two layers: 1 and 7 the screen positions (x, y pairs) of
 * every back (1) or front (7) label, 6 and 8 those of the labels not selected, 2 the selected
 * label's position, 3 and 4 the opacities of the back and front labels.
 */
public final class GdxRenderDefaults implements TweenAccessor<Furniture2> {

  private static Array<BasepointRepresentation> labels(final Furniture2 item, final int type) {
    // Types 1, 3 and 6 read the back layer; every other type, including unknown ones, reads the
    // front layer.
    final boolean back = type == 1 || type == 3 || type == 6;
    final Array<BasepointRepresentation> layer = back ? item.getBackLayer() : item.getFrontLayer();
    if (type == 6 || type == 8) {
      // A new list is built on each call, holding the layer's labels whose state is not SELECTED.
      final Array<BasepointRepresentation> moving = new Array<>();
      for (final BasepointRepresentation label : layer) {
        if (label.state != NodeLayoutController.LayoutMode.SELECTED) {
          moving.add(label);
        }
      }
      return moving;
    }
    return layer;
  }

  @Override
  public int getValues(final Furniture2 item, final int type, final float[] values) {
    if (type == 2) {
      final BasepointRepresentation selected = item.findLocatedItem();
      // With no selected label, 0 values are reported and setValues leaves everything as it is.
      if (selected == null) {
        return 0;
      }
      values[0] = selected.getScreenAnchor().x;
      values[1] = selected.getScreenAnchor().y;
      return 2;
    }
    final Array<BasepointRepresentation> layer = labels(item, type);
    int i = 0;
    for (final BasepointRepresentation label : layer) {
      if (type == 3 || type == 4) {
        values[i++] = label.offset;
      } else {
        values[i++] = label.getScreenAnchor().x;
        values[i++] = label.getScreenAnchor().y;
      }
    }
    // For example, three front labels give 6 values for type 7 but 3 values for type 4.
    return i;
  }

  @Override
  public void setValues(final Furniture2 item, final int type, final float[] values) {
    if (type == 2) {
      final BasepointRepresentation selected = item.findLocatedItem();
      if (selected != null) {
        selected.getScreenAnchor().set(values[0], values[1]);
      }
      return;
    }
    int i = 0;
    for (final BasepointRepresentation label : labels(item, type)) {
      if (type == 3 || type == 4) {
        label.setOffset(values[i++]);
      } else {
        label.getScreenAnchor().set(values[i], values[i + 1]);
        // Moves past this label's x and y pair to the next label's pair.
        i += 2;
      }
    }
  }
}
