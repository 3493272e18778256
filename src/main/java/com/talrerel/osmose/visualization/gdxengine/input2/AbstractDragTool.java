package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.SceneElement;
import com.talrerel.osmose.visualization.gdxengine.furniture.overlay.FloorGrid;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.DragHistory;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

import java.util.List;

/** Base for tools that drag the selected items and show a drop indicator under them. */
public abstract class AbstractDragTool extends SceneInputHandler {

  // Members
  protected final BoundingBox2 pivot = new BoundingBox2();
  private final Vector2 dragStart = new Vector2();
  /** Positions of the selected items when a drag starts. */
  private final Array<Vector3> startPositions = new Array<>();
  private final DragHistory helper;
  private FloorGrid preview;

  /**
   * The shown furniture hit first by a ray from start along direction (down, or into the wall,
   * when direction is zero), leaving out the ignored ones. hit gets the point (NaN when none) and
   * n the support's face normal.
   */
  protected final Furniture2 findSupport(final List<SceneElement> elements, final Vector3 n, final Vector3 start,
      final Vector3 direction, final Vector3 hit, final int physicsMode, final Model3D.Orientation orientation,
      final Array<Furniture2> ignore) {
    final Vector3 dir = direction.isZero() ? (orientation == Model3D.Orientation.wall ? new Vector3(0, 0, -1) : new Vector3(0, -1, 0)) : direction.cpy().nor();
    final Ray ray = new Ray(start, dir);
    final Vector3 point = new Vector3();
    Furniture2 support = null;
    float best = Float.POSITIVE_INFINITY;
    hit.set(Float.NaN, Float.NaN, Float.NaN);
    for (final SceneElement element : elements) {
      if (!(element instanceof Furniture2) || (ignore != null && ignore.contains((Furniture2) element, true))) {
        continue;
      }
      final float distance = ((Furniture2) element).intersect(ray, point);
      if (distance > 0 && distance < best) {
        best = distance;
        support = (Furniture2) element;
        hit.set(point);
      }
    }
    n.set(dir).scl(-1);
    return support;
  }

  // Init
  public AbstractDragTool(final ModelScene modelScene, final Camera camera) {
    super(modelScene, camera);
    // Handlers start non-interactive and disabled.
    interactive = false;
    setEnabled(false);
    helper = new DragHistory();
  }

  // UNIMPLEMENTED METHODS

  /**
   * Specific logic to apply to move an item.
   *
   * @param item Item to move.
   * @param delta Relative movement to apply.
   * @param physicsMode physics simulation to apply.
   */
  public abstract void moveItem(
      final SceneNode item, final Vector3 delta, final int physicsMode);

  public abstract void refresh();

  public abstract void resetVisuals();

  @Override
  public final void updateBounds(final BoundingBox2 worldCombinedBounds) {
    // Passing false updates the existing indicator in place instead of recreating it.
    moveSelection(worldCombinedBounds, scene.averagePosition(new Vector3()), false);
  }

  // Drop indicator.
  public final void moveSelection(final BoundingBox2 worldCombinedBounds, final Vector3 o, final boolean dropIndicator) {
    if (worldCombinedBounds != null) {
      // The indicator size depends on the size of the combined bounds.
      final Vector3 dims = new Vector3();
      final Vector3 pos;
      // A single item shows the indicator at its own position.
      if (scene.selection.handles.size == 1) {
        // A single item places the indicator at its own base position, and o is ignored.
        pos = scene.selection.handles.first().getBasePosition().cpy();
      } else {
        pos = o;
      }

      // Recreate the indicator when asked to.
      if (dropIndicator && preview != null) {
        remove(preview);
        preview = null;
      }
      worldCombinedBounds.getDimensions(dims);
      if (preview == null) {
        preview =
            new FloorGrid(
                ArrayUtils.max(dims.x, dims.y, dims.z) * 0.8f,
                scene.selection.orientation,
                pos);
        add(preview);
      } else {
        preview.update(
            ArrayUtils.max(dims.x, dims.y, dims.z) * 0.8f, pos,
            scene.selection.orientation);
      }
      preview.selectable = false;
    } else if (preview != null) {
      while (children.size > 0) {
        final SceneNode child = children.get(0);
        // A null child is never removed, so staying in the loop would repeat on it forever.
        if (child == null) {
          break;
        }
        remove(child);
      }
      preview = null;
    }
  }

  // SCENE INPUT EVENTS

  @Override
  public final void onShow() {
    activate();
    refresh();
  }

  @Override
  public final void onHide() {
    deactivate();
    resetVisuals();
  }

  // INPUTS

  @Override
  public final boolean touchDown(final int x, final int y, final int pointer) {
    final boolean wasHandled;
    // Handle only when a selection exists.
    if (scene.selection.handles == null) {
      wasHandled = false;
    } else {
      // register the starting point of all selected items
      startPositions.clear();
      for (final Furniture2 selectedFurniture : scene.selection.handles) {
        // Each entry is the item's own position vector, not a copy.
        startPositions.add(selectedFurniture.position);
      }
      // keep the mouse starting point
      dragStart.set(x, y);
      wasHandled = true;
    }
    return wasHandled;
  }

  @Override
  public final boolean touchUp() {
    final boolean isTouchingAnItem;
    // startPositions is read by selection index, which assumes the selection has not changed since
    // touchDown or the first moveByScreenDelta.
    if (scene.selection.handles.size > 0) {
      for (int i = 0; i < scene.selection.handles.size; ++i) {
        final Furniture2 item = scene.selection.handles.get(i);
        final Vector3 startPosition = startPositions.get(i);
        final Vector3 endPosition = item.position.cpy();
      }
      // Propagate changes so that they're saved.
      scene.recordPositions(scene.selection.handles);
      isTouchingAnItem = true;
    } else {
      isTouchingAnItem = false;
    }
    return isTouchingAnItem;
  }

  @Override
  public final boolean touchDragged(final int x, final int y, final int pointer) {
    if (scene.selection.handles.size > 0) {
      // dragStart is reset at the end of each drag event, so this is the motion since the last
      // event, not since touchDown.
      final Vector2 deltaPx = new Vector2(x - dragStart.x, y - dragStart.y);
      final Model3D.Orientation orientation = scene.selection.orientation;
      // Camera view axis projected on the floor.
      final Vector3 viewDirection = camera.direction.cpy();
      // Flattened onto the floor so camera pitch does not change the drag direction.
      viewDirection.y = 0.0f;
      viewDirection.nor();
      // inverse the axis depending
      // on projection of camera view axis
      Vector3 motion;
      switch (orientation) {
        case floor:
          {
            final Quaternion quaternion = new Quaternion();
            // The rotation turning -Z onto the view direction maps screen x and y onto world x and
            // z as seen from the camera heading.
            quaternion.setFromCross(Vector3.Z.cpy().scl(-1f), viewDirection);
            motion = quaternion.transform(new Vector3(deltaPx.x, 0f, deltaPx.y));
            break;
          }
        case wall:
          // Screen x is mirrored when the camera looks toward +Z. Screen y grows downward, hence
          // -deltaPx.y for world y.
          if (viewDirection.cpy().nor().dot(Vector3.Z.cpy()) >= 0) {
            deltaPx.x *= -1;
          }
          motion = new Vector3(deltaPx.x, -deltaPx.y, 0f);
          break;
        case floor_and_wall:
          if (viewDirection.cpy().nor().dot(Vector3.Z.cpy()) >= 0) {
            deltaPx.x *= -1;
          }
          motion = new Vector3(deltaPx.x, 0f, 0f);
          break;
        default:
          motion = Vector3.Zero.cpy();
          break;
      }
      // get distance of combined bounds
      final Vector3 posCombinedBounds = new Vector3();
      scene.averagePosition(posCombinedBounds);
      float distBounds = posCombinedBounds.dst(camera.position);
      // normalize distance
      final float scale = distBounds / 1500;
      motion.scl(scale);
      final Vector3 currentPos = new Vector3();
      final Vector3 startPos = new Vector3();
      for (int i = 0; i < scene.selection.handles.size; ++i) {
        final Furniture2 item = scene.selection.handles.get(i);
        startPos.set(item.position);
        currentPos.set(startPos).add(motion);
        moveItem(item, motion, SceneEngine.getRenderFlags());
        pushOverlapping(i, currentPos, item, motion, startPos);
      }
      // move drop indicator
      scene.averagePosition(posCombinedBounds);
      moveSelection(scene.combinedBounds, posCombinedBounds, false);
      // Makes the next event's delta relative to this one.
      dragStart.set(x, y);
      return true;
    }
    return false;
  }

  @Override
  public final BoundingBox2 getBounds() {
    // A copy, so callers cannot move the pivot.
    return pivot.copy();
  }

  // CLEANING

  @Override
  public void dispose() {
  }

  /**
   * Always recreates the indicator when shown; hiding removes all children.
   */
  public final void showIndicator(final boolean visibility) {
    moveSelection(
        visibility ? scene.combinedBounds : null,
        visibility ? scene.averagePosition(new Vector3()) : new Vector3(),
        true);
  }

  // MOVERS

  public final void moveByScreenDelta(final Vector2 deltaPx, final boolean isFirst) {
    // Start positions are captured only on the first call of a gesture.
    if (isFirst) {
      // if it's the first time
      // store the positions of the selected items
      startPositions.clear();
      for (final Furniture2 selectedFurniture : scene.selection.handles) {
        startPositions.add(selectedFurniture.position);
      }
    }

    Vector3 newDirection = new Vector3();

    for (int i = 0; i < scene.selection.handles.size; ++i) {
      final Furniture2 item = scene.selection.handles.get(i);

      final Model3D.Orientation orientation = item.orientation;
      final Vector3 viewDirection = camera.direction.cpy();
      viewDirection.y = 0.0f;
      viewDirection.nor();
      viewDirection.scl(-1f);
      final Matrix4 matrix = new Matrix4();
      // Axes turned by -45 degrees split the view heading into four 90-degree quadrants, each
      // mapping screen axes to a different pair of world axes.
      matrix.rotate(Vector3.Y, -45f);
      switch (orientation) {
        case wall:
          // Seen from the front of the wall, screen x runs against world x.
          final float wallX = viewDirection.cpy().nor().dot(Vector3.Z.cpy()) >= 0 ? -deltaPx.x : deltaPx.x;
          newDirection = new Vector3(-wallX, -deltaPx.y, 0);
          break;
        case floor:
          // Floor axes turned by 45 degrees, to find the quadrant the camera looks from.
          final Vector3 floorXAxis = Vector3.X.cpy().mul(matrix).nor();
          final Vector3 floorZAxis = Vector3.Z.cpy().mul(matrix).nor();
          final float projXAxisViewProduct = viewDirection.dot(floorXAxis);
          final float projZAxisViewProduct = viewDirection.dot(floorZAxis);
          if (projXAxisViewProduct > 0) {
            if (projZAxisViewProduct > 0) {
              newDirection = new Vector3(deltaPx.x, 0, deltaPx.y);
            } else {
              newDirection = new Vector3(deltaPx.y, 0, -deltaPx.x);
            }
          } else {
            if (projZAxisViewProduct > 0) {
              newDirection = new Vector3(-deltaPx.y, 0, deltaPx.x);
            } else {
              newDirection = new Vector3(-deltaPx.x, 0, -deltaPx.y);
            }
          }
          break;
        case floor_and_wall:
          final float edgeX = viewDirection.cpy().nor().dot(Vector3.Z.cpy()) >= 0 ? -deltaPx.x : deltaPx.x;
          newDirection = new Vector3(-edgeX, 0, 0);
          break;
        default:
          newDirection = Vector3.Zero.cpy();
      }
      // Screen-delta moves bypass physics whatever SceneEngine's mode is.
      moveItem(item, newDirection, PhysicsMode.NONE);
      final Vector3 startPosition = startPositions.get(i);
      final Vector3 endPosition = item.position.cpy();
    }

    // move the indicator to the center of the selection
    scene.averagePosition(newDirection);
    moveSelection(scene.combinedBounds, newDirection, false);
    // Propagate changes backward to all representation of models.
    scene.recordPositions(scene.selection.handles);
  }
}
