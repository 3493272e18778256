/*
 * Moves one node by a delta, but when the moved point comes within 50 units of y = 0 (floor items)
 * or z = 0 (wall items) and translating is false, it replaces the delta with a snap vector. The
 * move uses translateWithPhysics or plain translate depending on the physics mode.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

/** Moves an item, snapping it onto the floor or the wall when it comes close to it. */
public final class SnapMover extends TranslationController {

  public SnapMover(final ModelScene modelScene, final Camera camera) {
    super(modelScene, camera);
    deactivate();
  }

  @Override
  public final void moveItem(
      final SceneNode node,
      final Vector3 delta,
      final Model3D.Orientation orientation,
      final int physicsMode) {
    if (node == null) {
      return;
    }

    final Vector3 start = node.position.cpy().add(node.originOffset).cpy();
    final Vector3 relCur = node.position.cpy();
    final Vector3 cur = start.add(delta);

    // Example: position (10, 30, 5), originOffset (0, 20, 0) and delta (0, -5, 0) give cur (10,
    // 45, 5); |45| < 50 on a floor item snaps, with d = (10, -20, 5).
    final boolean snapYAxis =
        Math.abs(cur.y) < 50 && !translating && orientation == Model3D.Orientation.floor;
    final boolean snapZAxis =
        Math.abs(cur.z) < 50 && !translating && orientation == Model3D.Orientation.wall;

    // Floor snapping is tested before wall snapping, though the orientation checks let at most one
    // of them hold.
    if (physicsMode != PhysicsMode.NONE) {
      if (snapYAxis) {
        // d keeps the current x and z and sets y to minus originOffset.y, and is passed with false
        // where the delta branches pass true.
        final Vector3 newCur = new Vector3(relCur.x, 0f, relCur.z);
        final Vector3 d = newCur.sub(0f, node.originOffset.cpy().y, 0f);
        node.translateWithPhysics(d, false, physicsMode, scene.selection.handles);
      } else if (snapZAxis) {
        final Vector3 newCur = new Vector3(relCur.x, relCur.y, 0f);
        final Vector3 d = newCur.sub(0f, 0f, node.originOffset.cpy().z);
        node.translateWithPhysics(d, false, physicsMode, scene.selection.handles);
      } else {
        node.translateWithPhysics(delta.cpy(), true, physicsMode, scene.selection.handles);
      }
    } else if (snapYAxis) {
      final Vector3 newCur = new Vector3(relCur.x, 0f, relCur.z);
      final Vector3 d = newCur.sub(0f, node.originOffset.cpy().y, 0f);
      node.translate(d, false);
    } else if (snapZAxis) {
      final Vector3 newCur = new Vector3(relCur.x, relCur.y, 0f);
      final Vector3 d = newCur.sub(0f, 0f, node.originOffset.cpy().z);
      node.translate(d, false);
    } else {
      node.translate(delta.cpy(), true);
    }
  }

  @Override
  public final void refresh() {
    updateIndicator(scene.combinedBounds, true);
  }

  @Override
  public final void updateVisuals() {
    // Passes null bounds and false, the reverse of refresh.
    updateIndicator((BoundingBox2) null, false);
  }
}
