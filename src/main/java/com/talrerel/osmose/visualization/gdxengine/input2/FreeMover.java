/*
 * Moves selected items by a relative delta for the drag logic in AbstractDragTool. Without physics
 * it is a plain translate; otherwise it is a physics translate followed, when enabled, by resting
 * the item on the nearest furniture found below it, or behind it for wall items. refresh rebuilds
 * the drop indicator and resetVisuals removes it.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.SceneElement;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

import java.util.concurrent.CopyOnWriteArrayList;

/** Moves items freely, optionally resting them on the furniture found below them. */
public final class FreeMover extends AbstractDragTool {

  public FreeMover(final ModelScene modelScene, final Camera camera) {
    super(modelScene, camera);
    // Stays inactive until onShow in the base class calls activate.
    deactivate();
  }

  @Override
  public final void moveItem(final SceneNode node, final Vector3 delta, final int physicsMode) {
    if (node == null) {
      return;
    }

    if (physicsMode == PhysicsMode.NONE) {
      // Don't worry about stability or height, just move.
      node.translate(delta.cpy(), true);
    } else {
      node.translateWithPhysics(delta.cpy(), true, physicsMode, scene.selection.handles);
      // Update elevation on top of furniture.
      if (SceneEngine.isSupportEnabled()) {
        // This branch assumes node is a Furniture2; any other SceneNode fails the cast.
        final Model3D.Orientation orientation = ((Furniture2) node).orientation;
        final Array<Furniture2> ignore = scene.selection.handles;
        // Build a line to check below node.
        final Vector3 start = new Vector3();
        final Vector3 direction = new Vector3();
        // The ray starts at the bounds center or the anchor; in any other mode start stays at the
        // origin. The zero direction makes findSupport cast down, or along -Z for wall items.
        if (physicsMode == PhysicsMode.BOUNDS) {
          node.getBounds().getCenter(start);
        } else if (physicsMode == PhysicsMode.ANCHOR) {
          start.set(node.anchor.getPosition());
        }
        // Compute intersection of line with all furniture.
        final CopyOnWriteArrayList<SceneElement> furniture =
            ContextStore.getInstance().nodes;
        final Vector3 n = new Vector3();
        final Vector3 hit = new Vector3();
        // The selection is the ignore list, so one selected item never supports another; with no
        // hit the result is null and placeOn is not called.
        final Furniture2 support =
            super.findSupport(furniture, n, start, direction, hit, physicsMode, orientation, ignore);
        // If support was found, change elevation.
        if (support != null && SceneEngine.isElevationEnabled()) {
          node.placeOn(support, physicsMode, ((Furniture2) node).orientation, scene.selection.handles);
        }
      } else {
        if (SceneEngine.isElevationEnabled()) {
          node.placeOn(null, physicsMode, ((Furniture2) node).orientation, scene.selection.handles);
        }
      }
    }
  }

  @Override
  public final void refresh() {
    // True recreates the indicator, sized to 0.8 times the largest side of the combined bounds.
    moveSelection(scene.combinedBounds, scene.averagePosition(new Vector3()), true);
  }

  @Override
  public final void resetVisuals() {
    moveSelection(null, new Vector3(), false);
  }
}
