/*
 * Sorts the direct children of each visited furniture into two lists: AnchorPoi children go to the
 * back layer, other BasepointRepresentation children to the front, and all other children are
 * ignored. Nothing clears the lists, so they keep growing across visits.
 */
package com.talrerel.osmose.visualization.gdxengine.util.visitors;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.AnchorPoi;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;

/**
 * Gathers the markers of a furniture tree: its points of interest (front layer) and its
 * accessory anchors (back layer).
 */
public final class LayerCollector extends RenderContext2 {
  public final Array<BasepointRepresentation> frontLayer = new Array<>();
  public final Array<BasepointRepresentation> backLayer = new Array<>();

  @Override
  public void visit(final Furniture2 furniture) {
    for (final SceneNode child : furniture.children) {
      // This test comes before the BasepointRepresentation one, so an AnchorPoi always lands in
      // the back layer.
      if (child instanceof AnchorPoi) {
        backLayer.add((BasepointRepresentation) child);
      } else if (child instanceof BasepointRepresentation) {
        frontLayer.add((BasepointRepresentation) child);
      }
    }
  }
}
