/*
 * Positions, moves and fades the screen labels of one furniture item's two basepoint layers, and
 * runs every animation on a private TweenManager that onRender advances. Showing a layer,
 * resizing, and many selection and camera changes end in applyLayout, which picks COMPACT columns
 * beside the item, SPREAD labels that sit on their points, or the SELECTED fade, then starts 0.5 s
 * parallel timelines on currentGroup. The shared state is mode, nodes (a copy of the visible
 * layer), currentGroup, viewport and the static size metrics set by onResize. Completion callbacks
 * toggle idle, settle label states and apply layers stored by queueNodes. currentGroup must be
 * set, through onActivate or setCurrentNode, before any layer or selection call.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.common.observable.History;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraMotion;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraMath;
import com.talrerel.osmose.visualization.gdxengine.camera.GdxRenderDefaults;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.input.NoopInputProcessor;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Lays out and animates the basepoint labels of the current furniture.
 */
public final class NodeLayoutController extends InputAdapter
    implements ViewListener, SelectionListener {

  /**
   * Base label size in pixels, shared by every instance because it is static: onResize sets it to
   * min(width, height) / 40 clamped to 15..30, and the other metrics scale from it, so the last
   * resize of any controller wins.
   */
  public static float unit;
  public static float offset;
  public static float padding;
  public static float spacing;
  public static float inset;
  public static float radius;
  public static float gap;
  public static float diameter;
  /**
   * Set by onResize to gap + 2 * radius, which is 3 * radius. COMPACT column slots and the corners
   * used by select stay this far inside the viewport; with unit 20, radius is 19 and margin 57.
   */
  private static float margin;
  /**
   * Two radii. segmentBlocked skips other labels whose points lie within this screen distance of
   * the label being placed.
   */
  private static float minSpacing;
  /**
   * Screen point of the last touchDown.
   */
  private final Vector2 touchPoint = new Vector2();
  /**
   * Scratch result of pickNearestNode, refilled on every call: hit distance to the hit, ascending,
   * so firstKey is the nearest hit. Two hits at exactly the same distance overwrite each other.
   */
  SortedMap<Float, SceneNode> hitsByDistance = new TreeMap<>();
  /**
   * Reused ray, so refreshVisibility allocates no ray per label.
   */
  private final Ray pickRay = new Ray();
  /**
   * Current LayoutMode value. It stays 0, which matches no constant, when the render mode is none
   * the constructor lists, until applyLayout or select sets it.
   */
  public int mode;
  /**
   * The labels being laid out; setNodes refills it from one of currentGroup's layers. The position
   * and alpha arrays built from it follow this order.
   */
  public Array<BasepointRepresentation> nodes = new Array<>();
  CameraController view;
  ModelScene model;
  SceneEngine scene;
  TweenManager tweens;
  /**
   * False while a timeline with the completion callback runs: BEGIN clears it and COMPLETE sets it
   * again. resetScene and the applyQueued methods also force it true.
   */
  public boolean idle;
  int counter;
  RenderState.RenderMode renderMode;
  /**
   * Screen area the layout fits into. select swaps it to topBounds, bottomBounds or defaultBounds,
   * so the COMPACT columns and the corners follow the selection.
   */
  public final Rectangle viewport;
  /**
   * Layer captured by queueNodes and applied by applyQueuedTop or applyQueuedBottom.
   */
  Array<BasepointRepresentation> pendingNodes = new Array<>();
  Furniture2 pendingGroup;
  public boolean pendingTop;
  public boolean pendingBottom;
  /**
   * Per-furniture boxes that refreshVisibility uses as occluders; reloaded whenever currentGroup
   * changes or its back layer is rebuilt.
   */
  private Map<Furniture2, BoundingBox2> nodeVisuals;
  /**
   * Holds the animate value of the previous setCameraMoving call, so the visibility refresh fires
   * only on a change from moving to still.
   */
  private boolean refreshEnabled = true;
  /**
   * Set while hideLayer's COMPACT fade of the back layer runs and cleared by the completion
   * callback; setCameraMoving skips its fades while it is set.
   */
  private boolean animating;

  /**
   * Turns on the ray-cast occlusion test in computeTargetScale and the refresh in setCameraMoving.
   */
  public boolean hovering;

  /**
   * Changed only through setSelected, which also restores the previous selection's state.
   */
  private BasepointRepresentation selectedNode;
  public Furniture2 currentGroup;
  /**
   * Viewports that select switches to; select reads topBounds or bottomBounds, and defaultBounds
   * on deselect, so they must be set before it runs.
   */
  public Rectangle topBounds;
  public Rectangle defaultBounds;
  public Rectangle bottomBounds;

  /**
   * Debug overlay, only created when the engine's debug flag is set.
   */
  public NoopInputProcessor debug;

  /**
   * Receive false from hideLayer when it is asked to animate.
   */
  public final History<Boolean> topChanged = new History<>();
  public final History<Boolean> bottomChanged = new History<>();
  /**
   * Four viewport corners inset by margin, rebuilt by updateCorners; select moves the selected
   * label to the nearest one.
   */
  private final ArrayList<Vector2> corners;
  /**
   * Copy of mode taken by saveMode at the end of each layout or hide.
   */
  int lastMode;

  /**
   * Layout modes of the basepoint labels.
   */
  public static final class LayoutMode {
    /** Selection also drives the debug overlay. */
    public static final int LOCKED = 4;
    /** Labels are placed in columns beside the furniture. */
    public static final int COMPACT = 1;
    /** Labels follow their basepoints. */
    public static final int SPREAD = 2;
    /** A basepoint is selected. */
    public static final int SELECTED = 3;

    /**
     * Holds each constant once; copyValues hands out a clone, so callers cannot change this array.
     */
    private static final int[] VALUES = {COMPACT, SPREAD, SELECTED, LOCKED};

    public static int[] copyValues() {
      return VALUES.clone();
    }

    protected LayoutMode() {}
  }

  /**
   * Callback for the layout and fade timelines. fromSelection is true only for the non-viewer move
   * started by select, and only then are queued layers applied on completion.
   */
  static final class CompletionCallback implements TweenCallback {
    private final NodeLayoutController owner;
    private final boolean fromSelection;

    private CompletionCallback(final NodeLayoutController owner, final boolean fromSelection) {
      this.owner = owner;
      this.fromSelection = fromSelection;
    }

    @Override
    public void onEvent(final int type, final BaseTween<?> source) {
      if (owner != null) {
        switch (type) {
          // Event 8 is the tween engine's COMPLETE and 1 its BEGIN; the timelines register both
          // through trigger mask 9.
          case 8:
            {
              owner.idle = true;
              // Queued layers are shown only when a selection move finishes; the other timelines
              // ignore them.
              if (fromSelection && owner.pendingTop) {
                owner.applyQueuedTop();
              }
              if (fromSelection && owner.pendingBottom) {
                owner.applyQueuedBottom();
              }
              if (owner.selectedNode != null) {
                owner.mode = LayoutMode.SELECTED;
              }
              // With more than three labels, or with a selection, every unselected label ends in
              // SPREAD, which undoes the COMPACT state the compact layout set.
              if (owner.nodes.size > 3 || owner.mode == LayoutMode.SELECTED) {
                for (final BasepointRepresentation node : owner.nodes) {
                  if (node.state != LayoutMode.SELECTED) {
                    node.setState(LayoutMode.SPREAD);
                  }
                }
              }
              if (owner.animating) {
                owner.animating = false;
              }
              break;
            }
          case 1:
            {
              // BEGIN: a layout is in progress.
              owner.idle = false;
              break;
            }
          default:
            {
              break;
            }
        }
      }
    }
  }

  public NodeLayoutController(
      final SceneEngine scene,
      final CameraController view,
      final RenderState.RenderMode renderMode) {
    this.view = view;
    this.model = scene.scene;
    this.scene = scene;
    this.tweens = new TweenManager();
    this.idle = true;
    this.counter = 0;
    this.renderMode = renderMode;
    switch (renderMode) {
      case RENDER_MODE_EDITOR:
      case RENDER_MODE_AR:
      case RENDER_MODE_WHITE_PAGE:
      case RENDER_MODE_Y_UP_EDITION:
        mode = LayoutMode.SPREAD;
        break;
      case RENDER_MODE_VIEWER:
      case RENDER_MODE_FREEZE:
        mode = LayoutMode.COMPACT;
        break;
      // Other render modes leave mode at 0.
      default:
        break;
    }
    // Registration is global to the Tween class, so this accessor serves every Furniture2 tween in
    // the process, and each new controller registers it again.
    Tween.registerAccessor(Furniture2.class, new GdxRenderDefaults());
    corners = new ArrayList<>();
    viewport =
        new Rectangle(
            0f,
            0f,
            Gdx.graphics.getWidth(),
            Gdx.graphics.getHeight());
    // currentGroup is still null here, so both visibility checks are false and onResize only
    // computes the metrics without laying out.
    onResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    if (EngineListener.debugOverlay) {
      // select uses debug in LOCKED mode, so that mode needs the overlay flag to have been on at
      // construction.
      debug = new NoopInputProcessor(view);
    }
  }

  @Override
  public boolean touchDown(
      final int x,
      final int y,
      final int pointer,
      final int button) {
    // Returning false lets the touch reach later input processors.
    touchPoint.set(x, y);
    return false;
  }

  @Override
  public boolean touchDragged(
      final int x,
      final int y,
      final int pointer) {
        return false;
  }

  @Override
  public boolean touchUp(
      final int x,
      final int y,
      final int pointer,
      final int button) {
    return false;
  }

  /**
   * Every caller passes currentGroup as node; its bounds place the COMPACT columns while the
   * tweens target currentGroup. showImages is the alpha given to visible labels, and front is true
   * for the layer that showTopLayer shows.
   */
  private void applyLayout(
      final Furniture2 node,
      final float showImages,
      final boolean front) {
    for (final BasepointRepresentation attached : nodes) {
      // Screen positions follow the camera, so each layout reprojects them first.
      attached.updateScreenPosition(view);
      // A label whose offset is 0 or 0.001, the values the fades write for hidden labels, has its
      // anchor reset onto its point, so it reappears from there rather than from an old slot.
      if (attached.offset == 0f
          || attached.offset == 0.001f) {
        attached.setScreenAnchor(attached.getScreenPosition());
      }
    }
    // Outside a selection the mode is derived again: AR, or three or more labels, give SPREAD;
    // fewer than three in viewer or freeze give COMPACT; otherwise the mode is kept. For example,
    // two labels in the editor keep SPREAD.
    if (mode != LayoutMode.SELECTED) {
      if (renderMode == RenderState.RenderMode.RENDER_MODE_AR || nodes.size >= 3) {
        mode = LayoutMode.SPREAD;
      } else {
        if (renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER
            || renderMode == RenderState.RenderMode.RENDER_MODE_FREEZE) {
          mode = LayoutMode.COMPACT;
        }
      }
    }
    switch (mode) {
      case LayoutMode.COMPACT ->
          {
            final BoundingBox2 bb = node.getBounds();
            // Fixed 50 px gap between the item's screen box and each label column.
            final float gutter = 50f;
            final float rightBound = viewport.getWidth() + viewport.getX();

            // Projects the bounds' corners to the screen.
            final Array<Vector3> cs = bb.getCorners();
            // The corners are flattened into x, y pairs; the projected depth is dropped.
            final float[] boundsOnScreen = new float[cs.size * 2];
            for (int i = 0; i < cs.size; i++) {
              final Vector3 old = cs.get(i);
              // project writes the screen coordinates into the Vector3 in place.
              view.perspectiveCamera.project(old);
              boundsOnScreen[i * 2] = old.x;
              boundsOnScreen[i * 2 + 1] = old.y;
            }

            // Starting at the infinities lets the first corner set both ends of each range.
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (int index = 0; index < boundsOnScreen.length; index += 2) {
              if (boundsOnScreen[index] < minX) {
                minX = boundsOnScreen[index];
              }
              if (boundsOnScreen[index] > maxX) {
                maxX = boundsOnScreen[index];
              }
              if (boundsOnScreen[index + 1] < minY) {
                minY = boundsOnScreen[index + 1];
              }
              if (boundsOnScreen[index + 1] > maxY) {
                maxY = boundsOnScreen[index + 1];
              }
            }

            final Rectangle nodeBounds =
                new Rectangle(minX, minY, maxX - minX, maxY - minY);

            // The left column sits 50 px left of the box, but no closer than margin to the
            // viewport's left edge. For example, box x 40, margin 57, viewport x 0: 40 - 50 = -10,
            // and -10 - 57 <= 0, so the column goes to x 57.
            float leftX = nodeBounds.getX() - gutter;
            if (leftX - margin <= viewport.getX()) {
              leftX = viewport.getX() + margin;
            }
            final float rightStart = nodeBounds.getX() + nodeBounds.getWidth() + gutter;
            // Same rule for the right column: 50 px right of the box, pulled back to margin inside
            // the right edge.
            final float rightX =
                rightStart + margin >= rightBound
                    ? rightBound - margin
                    : rightStart;

            final float anchorY = viewport.getY() + margin;
            // One unit below the viewport top.
            final float pager = (viewport.getHeight() + viewport.getY()) - unit;
            final float verticalSpan;
            {
              final float bottom = nodeBounds.getY() + nodeBounds.getHeight();
              final float right;
              if (bottom > pager) {
                right = nodeBounds.getY() + nodeBounds.getHeight();
              } else {
                right = pager;
              }
              final float windowTop = viewport.getY();
              verticalSpan = right - (gutter + windowTop);
            }
            // Slot pitch of two units plus 5 px, so slots in one column are always more than 2 *
            // unit apart and isNearAny never rejects them against each other.
            final float perK = 2f * unit + 5;
            final int verticalSteps = (int) Math.floor(verticalSpan / perK);

            // Maps each slot position to its resident label, with null marking a free slot. The
            // right column adds only slots more than 2 * unit from every left slot, so when the
            // two columns nearly coincide they merge into one.
            final Map<Vector2, BasepointRepresentation> occupied = new HashMap<>();
            int i = 0;
            for (; i < verticalSteps; i++) {
              final Vector2 guess = new Vector2(leftX, anchorY + (i * perK));
              if (!isNearAny(guess, occupied.keySet())) {
                occupied.put(guess, null);
              }
            }

            i = 0;
            for (; i < verticalSteps; i++) {
              final Vector2 guess = new Vector2(rightX, anchorY + (i * perK));
              if (!isNearAny(guess, occupied.keySet())) {
                occupied.put(guess, null);
              }
            }

            // placeOnGrid searches this list. HashMap key order is unspecified, so a tie between
            // equally near slots goes to whichever comes first.
            final ArrayList<Vector2> slots = new ArrayList<>();
            slots.addAll(occupied.keySet());
            final float[] positions = new float[nodes.size * 2];
            final float[] visible = new float[nodes.size];

            int currentIndex = 0;
            final Ray ray = new Ray();
            final Map<Furniture2, BoundingBox2> map =
                currentGroup.getTransformsByFurniture();
            for (final BasepointRepresentation attached : nodes) {
              // Each label starts its move from its current anchor, kept as the drag offset, then
              // gets its slot and its alpha.
              attached.setState(LayoutMode.COMPACT);
              attached.setDragOffset(attached.getScreenAnchor());
              placeOnGrid(attached, occupied, slots);
              computeTargetScale(visible, currentIndex, ray, attached, showImages, map);
              currentIndex++;
            }
            // Prevents line crossing.
            final Array<BasepointRepresentation> copy =
                new Array<>(nodes);
            // Swaps the anchors of any two labels whose leader lines, from point to anchor,
            // intersect. This is one pass over all ordered pairs, and a swap is not checked again
            // against pairs already visited.
            for (final BasepointRepresentation alpha : nodes) {
              for (final BasepointRepresentation beta : copy) {
                final boolean touching =
                    Intersector.intersectSegments(
                        alpha.getScreenPosition(),
                        alpha.getScreenAnchor(),
                        beta.getScreenPosition(),
                        beta.getScreenAnchor(),
                        null);
                if (touching) {
                  final Vector2 temporary = alpha.getScreenAnchor().cpy();
                  alpha.setScreenAnchor(beta.getScreenAnchor());
                  beta.setScreenAnchor(temporary);
                }
              }
            }

            // positions holds x, y per label in nodes order, taken from the final anchors after
            // swapping.
            currentIndex = 0;
            for (final BasepointRepresentation attached : nodes) {
              positions[currentIndex++] = attached.getScreenAnchor().x;
              positions[currentIndex++] = attached.getScreenAnchor().y;
            }

            // Moves and fades run in parallel for 0.5 s. front picks the tween types 1 and 3 for
            // the layer shown by showTopLayer, or 7 and 4 for the one shown by showBottomLayer.
            final Timeline timeline =
                Timeline.createParallel()
                    .push(
                        Tween.to(
                                currentGroup,
                                front ? 1 : 7,
                                0.5f)
                            .target(positions))
                    .push(
                        Tween.to(
                                currentGroup,
                                front ? 3 : 4,
                                0.5f)
                            .target(visible));
            // Mask 9 is BEGIN | COMPLETE, so the callback toggles idle at both ends.
            timeline.setCallbackTriggers(9);
            timeline.setCallback(new CompletionCallback(this, false));
            timeline.start(tweens);
          }
      case LayoutMode.SPREAD -> {
        animateNodesTo(showImages, front);
      }
      // In SELECTED only the alphas change; positions stay where select put them.
      case LayoutMode.SELECTED -> animateSpread(front);
      default -> {}
    }
    // labelsShown is set even when mode matched no case.
    saveMode();
    model.history.labelsShown = true;
  }

  /**
   * Fade for the SELECTED mode: the selected label stays at 1, and each other label gets 0.5
   * unless hidden by occlusion or by its element, and is marked SPREAD. top picks the tween type
   * as in applyLayout.
   */
  private void animateSpread(final boolean top) {
    final float[] alphaSet = new float[nodes.size];
    int index = 0;
    final Ray pick = new Ray();
    final Map<Furniture2, BoundingBox2> transforms =
        currentGroup.getTransformsByFurniture();
    for (final BasepointRepresentation node : nodes) {
      if (node.state == LayoutMode.SELECTED) {
        alphaSet[index++] = 1f;
        continue;
      }
      computeTargetScale(alphaSet, index, pick, node, 0.5f, transforms);
      node.setState(LayoutMode.SPREAD);
      index++;
    }
    Timeline.createParallel().push(Tween
            .to(currentGroup, top ? 3 : 4, 0.5f)
            .target(alphaSet)).start(tweens);
  }

  /**
   * SPREAD layout: each unselected label's anchor snaps back onto its point, with its old anchor
   * kept as the drag offset, and its alpha comes from computeTargetScale. A selected label met
   * while mode is not SELECTED is also put on its point and becomes the target of the type 2
   * tween; with no such label the target is 0, 0.
   */
  private void animateNodesTo(final float scale, final boolean front) {
    final float[] alphaSet = new float[nodes.size];
    float offX = 0;
    float offY = 0;
    int index = 0;
    final Ray pick = new Ray();
    final Map<Furniture2, BoundingBox2> transforms =
        currentGroup.getTransformsByFurniture();
    for (final BasepointRepresentation node : nodes) {
      node.updateScreenPosition(view);
      if (node.state == LayoutMode.SELECTED) {
        alphaSet[index++] = 1f;
        if (mode != LayoutMode.SELECTED) {
          node.setScreenAnchor(node.getScreenPosition());
          offX = node.getScreenAnchor().x;
          offY = node.getScreenAnchor().y;
        }
        continue;
      }
      node.setDragOffset(node.getScreenAnchor());
      computeTargetScale(alphaSet, index, pick, node, scale, transforms);
      node.setScreenAnchor(node.getScreenPosition());
      node.setState(LayoutMode.SPREAD);
      index++;
    }
    Timeline.createParallel().push(Tween.to(currentGroup, 2, 0.5f)
        .target(offX, offY))
        .push(Tween.to(currentGroup,
                    front
                        ? 3
                        : 4,
                    0.5f)
                .target(alphaSet)).start(tweens);
  }

  /**
   * Needs currentGroup set. Labels get alpha 0.5 while a selection exists and 1 otherwise, and the
   * viewer is refreshed even when there are no labels.
   */
  public void showTopLayer() {
    currentGroup.backLayerVisible = true;
    if (nodes.size > 0) {
      applyLayout(currentGroup, mode == LayoutMode.SELECTED
          ? 0.5f : 1f, true);
    }
    scene.viewer.refresh(false);
  }

  /**
   * Counterpart of showTopLayer for the other visibility flag, with front false.
   */
  public void showBottomLayer() {
    currentGroup.frontLayerVisible = true;
    if (nodes.size > 0) {
      applyLayout(currentGroup, mode == LayoutMode.SELECTED
          ? 0.5f : 1f, false);
    }
    scene.viewer.refresh(false);
  }

  /**
   * Writes alphaSet[index]: the given alpha, or the hidden value 0.001. When hovering, a ray from
   * the camera through the label's world point is cast into anim, and the label hides unless the
   * nearest hit's owner is the label itself and its anchor is not 0, 0. Without hovering, it hides
   * only if it has an attached element whose getFrontLayer is false.
   */
  private void computeTargetScale(
      final float[] alphaSet,
      final int index,
      final Ray pick,
      final BasepointRepresentation node,
      final float alpha,
      final Map<Furniture2, BoundingBox2> anim) {
    float showImages = alpha;
    if (hovering) {
      pick.set(
          view.perspectiveCamera.position,
          node
              .getWorldPosition()
              .cpy()
              .sub(view.perspectiveCamera.position)
              .nor());
      pickNearestNode(pick, node, anim);
      if (hitsByDistance.get(hitsByDistance.firstKey()) == null
          || hitsByDistance.get(hitsByDistance.firstKey()).getOwner()
          != node || node.getScreenAnchor().equals(new Vector2())) {
        showImages = 0.001f;
      }
    } else {
      if (node.getAttachedElement() != null
          && !node.getAttachedElement().getFrontLayer()) {
        showImages = 0.001f;
      }
    }
    alphaSet[index] = showImages;
  }

  /**
   * Fills hitsByDistance with each box in map that the ray hits, keyed by distance from the ray
   * origin and mapped to currentGroup, plus the label keyed 10 units nearer than its true
   * distance. A box hit less than 10 units in front of the point therefore still ranks behind it:
   * with the point at 100, keyed 90, a hit at 95 ranks after it and a hit at 85 ranks first.
   */
  private void pickNearestNode(
      final Ray pick,
      final BasepointRepresentation node,
      final Map<Furniture2, BoundingBox2> map) {
    hitsByDistance.clear();
    final Vector3 intersect = new Vector3();
    for (final BoundingBox2 bb : map.values()) {
      if (bb.intersect(pick, intersect)) {
        hitsByDistance.put(pick.origin.dst(intersect), currentGroup);
      }
    }
    hitsByDistance.put(pick.origin.dst(node.getWorldPosition()) - 10, node);
    hitsByDistance.remove(-1f);
  }

  /**
   * True when from lies closer than 2 * unit to any point in to. With unit 20, a point 39 px away
   * counts and one 40 px away does not.
   */
  private static boolean isNearAny(
      final Vector2 from,
      final Set<Vector2> to) {
    for (final Vector2 toTest : to) {
      if (from.dst(toTest) < 2 * unit) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the label to the nearest free slot whose leader line crosses no other one; a label
   * closer to a taken slot evicts its resident, which is placed again.
   */
  private void placeOnGrid(
      final BasepointRepresentation node,
      final Map<Vector2, BasepointRepresentation> occupied,
      final ArrayList<Vector2> slots) {
    // Each call works on its own shrinking copy, so a slot refused here is not retried for this
    // label, and the caller's list is left unchanged.
    final ArrayList<Vector2> remainingSlots = new ArrayList<>(slots);
    // nearestPoint returns a new vector equal to a slot; containsKey matches it because Vector2
    // compares by value.
    final Vector2 destination = nearestPoint(node.getScreenPosition(), remainingSlots);
    // A destination that is not a slot, such as the 0, 0 returned for an empty list, leaves the
    // label on its own point.
    if (occupied.containsKey(destination)) {
      final BasepointRepresentation resident = occupied.get(destination);
      if (resident == null) {
        final boolean isUnobstructed =
            !segmentBlocked(node, destination, occupied);
        if (isUnobstructed) {
          node.setScreenAnchor(destination);
          occupied.put(destination, node);
        } else {
          remainingSlots.remove(destination);
          placeOnGrid(node, occupied, remainingSlots);
        }
      } else {
        // The slot is taken: the nearer of the two labels keeps it and the other searches on among
        // the remaining slots. A label that is farther, or whose line would be blocked, never
        // evicts the resident.
        remainingSlots.remove(destination);
        final float currentDistance =
            node.getScreenPosition().dst(destination);
        final float residentDistance =
            resident.getScreenPosition().dst(destination);
        if (currentDistance < residentDistance) {
          final boolean isUnobstructed =
              !segmentBlocked(node, destination, occupied);
          if (isUnobstructed) {
            node.setScreenAnchor(destination);
            occupied.put(destination, node);
            // The evicted resident is placed again with the slots this label had left, which
            // excludes the slot just won.
            placeOnGrid(resident, occupied, remainingSlots);
          } else {
            placeOnGrid(node, occupied, remainingSlots);
          }
        } else {
          placeOnGrid(node, occupied, remainingSlots);
        }
      }
    } else {
      node.setScreenAnchor(node.getScreenPosition());
    }
  }

  /**
   * True when the line from node's point to destination would cross the leader line of any placed
   * label whose point lies more than minSpacing from node's point; labels nearer than that are not
   * tested.
   */
  private static boolean segmentBlocked(
      final BasepointRepresentation node,
      final Vector2 destination,
      final Map<Vector2, BasepointRepresentation> occupied) {
    boolean blocked = false;
    final Vector2 intersect = new Vector2();
    for (final BasepointRepresentation other : occupied.values()) {
      if (other != null) {
        if (node.getScreenPosition().dst(other.getScreenPosition())
            > minSpacing) {
          final boolean touching =
              Intersector.intersectSegments(
                  destination,
                  node.getScreenPosition(),
                  other.getScreenAnchor(),
                  other.getScreenPosition(),
                  intersect);
          if (touching) {
            blocked = true;
            break;
          }
        }
      }
    }
    return blocked;
  }

  /**
   * Returns a copy of the closest point, the first one on ties, or 0, 0 when points is empty.
   */
  private static Vector2 nearestPoint(
      final Vector2 point,
      final ArrayList<Vector2> points) {
    float minimal = Float.POSITIVE_INFINITY;
    final Vector2 result = new Vector2();
    for (final Vector2 candidate : points) {
      final float distance = point.dst(candidate);
      if (distance < minimal) {
        result.set(candidate);
        minimal = distance;
      }
    }
    return result;
  }

  /**
   * Clears any selection, then fades the layer chosen by front (true: back layer and
   * backLayerVisible; false: front layer and frontLayerVisible) to alpha 0 over 0.5 s. An empty
   * layer only drops its flag. In COMPACT mode the labels also slide from their anchors back onto
   * their points. currentGroup must be set, because setSelected reads it.
   */
  public void hideLayer(
      final Furniture2 node,
      final boolean front,
      final boolean animate) {
    setSelected(null);
    if (front && node.backLayerVisible) {
      final Array<BasepointRepresentation> nodes = node.getBackLayer();
      if (nodes.size == 0) {
        node.backLayerVisible = false;
      } else {
        final float[] offsets = new float[nodes.size * 2];
        final float[] alphas = new float[nodes.size];
        int i = 0;
        int j = 0;
        for (final BasepointRepresentation attached : nodes) {
          attached.setDragOffset(attached.getScreenAnchor());
          if (mode == LayoutMode.COMPACT) {
            offsets[i++] = attached.getScreenPosition().x;
            offsets[i++] = attached.getScreenPosition().y;
          }
          alphas[j++] = 0f;
        }
        if (mode == LayoutMode.COMPACT) {
          // Only this branch sets animating, which holds off setCameraMoving's fades until the
          // completion callback clears it.
          animating = true;
          final Timeline timeline =
              Timeline.createParallel()
                  .push(Tween.to(node, 1, 0.5f).target(offsets))
                  .push(Tween.to(node, 3, 0.5f).target(alphas));
          timeline.setCallbackTriggers(9);
          timeline.setCallback(new CompletionCallback(this, false));
          timeline.start(tweens);
        } else {
          Timeline.createParallel().push(
                  Tween.to(node, 3, 0.5f).target(alphas))
              .start(tweens);
        }
      }
      if (animate) {
        topChanged.push(false);
      }
    } else if (!front && node.frontLayerVisible) {
      final Array<BasepointRepresentation> nodes = node.getFrontLayer();
      if (nodes.size == 0) {
        node.frontLayerVisible = false;
      } else {
        final float[] offsets = new float[nodes.size * 2];
        final float[] alphas = new float[nodes.size];
        int i = 0;
        int j = 0;
        for (final BasepointRepresentation attached : nodes) {
          attached.setDragOffset(attached.getScreenAnchor());
          if (mode == LayoutMode.COMPACT) {
            offsets[i++] = attached.getScreenPosition().x;
            offsets[i++] = attached.getScreenPosition().y;
          }
          alphas[j++] = 0f;
        }
        if (mode == LayoutMode.COMPACT) {
          final Timeline timeline =
              Timeline.createParallel()
                  .push(Tween.to(node, 7, 0.5f).target(offsets))
                  .push(Tween.to(node, 4, 0.5f).target(alphas));
          timeline.setCallbackTriggers(9);
          timeline.setCallback(new CompletionCallback(this, false));
          timeline.start(tweens);
        } else {
          Timeline.createParallel().push(
                  Tween.to(node, 4, 0.5f).target(alphas))
              .start(tweens);
        }
        // Once its labels have faded out, the points are hidden and the layer's flag drops.
        Tween.call((type, source) -> node.hideFrontLayer()).delay(0.5f).start(tweens);
      }
      if (animate) {
        bottomChanged.push(false);
      }
    }
    saveMode();
    model.history.labelsShown = false;
  }

  @Override
  public void onCreate() {}

  /**
   * unit is min(width, height) / 40 clamped to 15..30, and the division is on ints: 1079 x 1920
   * gives 26, and 500 x 800 gives 12, which is raised to 15. With unit 20 the values are radius
   * 19, padding 4, spacing 5, inset 3, offset 4, diameter 37.05, gap 19, margin 57 and minSpacing
   * 38.
   */
  @Override
  public void onResize(final int width, final int height) {
    final float viewportSide;
    final float preferredSide = Math.min(width, height) / 40;
    if (preferredSide < 15f) {
      viewportSide = 15f;
    } else {
      if (preferredSide > 30f) {
        viewportSide = 30f;
      } else {
        viewportSide = preferredSide;
      }
    }
    unit = viewportSide;
    radius = 0.95f * unit;
    padding = 0.2f * unit;
    spacing = 0.25f * unit;
    inset = 0.15f * unit;
    offset = 0.2f * unit;
    diameter = 1.95f * radius;
    gap = radius;
    margin = gap + 2f * radius;
    minSpacing = 2f * radius;
    // Only layouts with fewer than three labels are redone. The bottom layer is checked first, so
    // when both flags are set the top layer is not laid out here.
    if (isBottomVisible() && nodes.size < 3) {
      applyLayout(currentGroup, 1f, false);
    } else if (isTopVisible() && nodes.size < 3) {
      applyLayout(currentGroup, 1f, true);
    }
  }

  @Override
  public void onPause() {}

  @Override
  public void onResume() {}

  @Override
  public void onDispose() {}

  @Override
  public void onRenderStart() {}

  @Override
  public void onRender() {
    // Advances every tween of this controller by the frame time; without this call no layout or
    // fade moves.
    tweens.update(Gdx.graphics.getDeltaTime());
  }

  /**
   * Corners in order (x + m, y + m), (x + m, top - m), (right - m, y + m), (right - m, top - m).
   * With viewport 0,0,1000x800 and margin 57 they are (57,57), (57,743), (943,57) and (943,743).
   */
  public void updateCorners() {
    this.corners.clear();
    this.corners.add(
            new Vector2(
                    viewport.x + margin,
                    viewport.y + margin));
    this.corners.add(
            new Vector2(
                    viewport.x + margin,
                    viewport.y + viewport.getHeight() - margin));
    this.corners.add(
            new Vector2(
                    viewport.x + viewport.getWidth() - margin,
                    viewport.y + margin));
    this.corners.add(
            new Vector2(
                    viewport.x + viewport.getWidth() - margin,
                    viewport.y + viewport.getHeight() - margin));
  }

  /**
   * Fades the front layer's labels to alpha while the selected one stays at 1. values holds one
   * alpha per label; alphas holds x, y screen points and is used only in COMPACT, where the labels
   * also slide back to their points and the completion callback runs.
   */
  public void fadeBottomLayer(final Furniture2 node, final float alpha) {
    int i = 0;
    int cursor = 0;
    final Array<BasepointRepresentation> frontLayer = node.getFrontLayer();
    final float[] alphas = new float[frontLayer.size * 2];
    final float[] values = new float[frontLayer.size];
    for (final BasepointRepresentation attached : frontLayer) {
      if (attached.state == LayoutMode.SELECTED) {
        values[cursor++] = 1f;
        continue;
      }
      values[cursor++] = alpha;
      if (mode == LayoutMode.COMPACT) {
        attached.setDragOffset(attached.getScreenAnchor());
        alphas[i++] = attached.getScreenPosition().x;
        alphas[i++] = attached.getScreenPosition().y;
      }
    }
    if (mode == LayoutMode.COMPACT) {
      final Timeline timeline =
          Timeline.createParallel()
              .push(
                  Tween.to(node, 4, 0.5f)
                      .target(values))
              .push(
                  Tween.to(node, 8, 0.5f)
                      .target(alphas));
      timeline.setCallbackTriggers(9);
      timeline.setCallback(new CompletionCallback(this, false));
      timeline.start(tweens);
    } else {
      Timeline.createParallel().push(
              Tween.to(node, 4, 0.5f)
                  .target(values))
          .start(tweens);
    }
  }

  /**
   * Alpha per back-layer label: 1 for the selected one; 0.001 when its element reports
   * getFrontLayer false; alpha when its offset is at least 0.5 or when alpha itself is 0.001;
   * otherwise its current offset. So fading to 0.5 leaves a hidden label at 0.001, while fading to
   * 0.001 hides them all.
   */
  public void fadeTopLayer(final Furniture2 node, final float alpha) {
    int i = 0;
    int cursor = 0;
    final Array<BasepointRepresentation> nodes = node.getBackLayer();
    final float[] alphas = new float[nodes.size * 2];
    final float[] values = new float[nodes.size];
    for (final BasepointRepresentation attached : nodes) {
      if (attached.state == LayoutMode.SELECTED) {
        values[cursor++] = 1f;
        continue;
      }
      if (attached.getAttachedElement() != null
          && !attached.getAttachedElement().getFrontLayer()) {
        values[cursor++] = 0.001f;
      } else if ((attached.offset >= 0.5f) || alpha == 0.001f) {
        values[cursor++] = alpha;
      } else {
        values[cursor++] = attached.offset;
      }
      // The slide-back branch counts the controller's nodes, not this layer, and runs when there
      // are three or fewer.
      if (this.nodes.size <= 3) {
        if (attached.state != LayoutMode.SELECTED) {
          attached.setDragOffset(attached.getScreenAnchor());
          alphas[i++] = attached.getScreenPosition().x;
          alphas[i++] = attached.getScreenPosition().y;
        }
      }
    }
    if (this.nodes.size <= 3) {
      final Timeline timeline =
          Timeline.createParallel()
              .push(
                  Tween.to(node, 3, 0.5f)
                      .target(values))
              .push(
                  Tween.to(node, 6, 0.5f)
                      .target(alphas));
      timeline.setCallbackTriggers(9);
      timeline.setCallback(new CompletionCallback(this, false));
      timeline.start(tweens);
    } else {
      Timeline.createParallel().push(
          Tween.to(node, 3, 0.5f).target(values)).start(tweens);
    }
  }

  /**
   * Selects the given basepoint, or clears the selection when it is null.
   *
   * @param selectedBP the basepoint to select, or null
   * @return true when a basepoint got selected
   */
  public boolean select(final BasepointRepresentation selectedBP) {
    boolean localChange = false;
    // In LOCKED mode the selection also goes to the debug overlay and switches debug rendering on
    // or off.
    if (mode == LayoutMode.LOCKED) {
      debug.listener = selectedBP;
      if (selectedBP != null) {
        debug.enabled = true;
        scene.renderLoader.startDebugRendering();
      } else {
        debug.enabled = false;
        scene.renderLoader.stopDebugRendering();
      }
    }
    // A basepoint already in SELECTED state falls to the else branch, so selecting it again while
    // mode is SELECTED clears the selection and returns false.
    if (selectedBP != null && selectedBP.state != LayoutMode.SELECTED) {
      localChange = true;
      if (mode != LayoutMode.SELECTED
          && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
        scene.viewer.enterFocus(true);
      }
      setSelected(selectedBP);
      // The selection narrows the viewport to the bounds of the visible layer, top first; with
      // neither flag set the viewport is kept.
      if (currentGroup.backLayerVisible) {
        viewport.set(topBounds);
      } else {
        if (currentGroup.frontLayerVisible) {
          viewport.set(bottomBounds);
        }
      }
      // Both branches move the label to the nearest inset corner over 1 s through tween type 2.
      // Only the non-viewer branch has a callback, with fromSelection true, so queued layers are
      // applied once it completes.
      if (renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
        updateCorners();
        final Vector2 destination =
            ArrayUtils.nearest(corners, selectedBP.getScreenAnchor());
        selectedBP.setDragOffset(selectedBP.getScreenAnchor());
        selectedBP.setScreenAnchor(destination);

        Timeline.createParallel()
            .push(Tween.to(currentGroup, 2, 1f)
                .target(destination.x, destination.y))
            .start(tweens);
      } else {
        updateCorners();
        final Vector2 guess =
            ArrayUtils.nearest(corners, selectedBP.getScreenAnchor());
        selectedBP.setDragOffset(selectedBP.getScreenAnchor());
        selectedBP.setScreenAnchor(guess);

        final Timeline timeline =
            Timeline.createParallel()
                .push(Tween.to(currentGroup, 2, 1f)
                    .target(guess.x, guess.y));
        timeline.setCallbackTriggers(9);
        timeline.setCallback(new CompletionCallback(this, true));
        timeline.start(tweens);
      }
      // This condition reduces to viewer mode with no follower alignment and currentGroup not
      // animating. Then the labels only fade to 0.5; otherwise the layer is laid out again and
      // idle is cleared.
      if (currentGroup.backLayerVisible) {
        if (!currentGroup.animating
            && (renderMode != RenderState.RenderMode.RENDER_MODE_VIEWER
                || scene.viewer.cameraController.follower.alignment
                == CameraMotion.Alignment.NONE)
            && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
          fadeTopLayer(currentGroup, 0.5f);
        } else {
          showTopLayer();
          idle = false;
        }
      } else {
        if (currentGroup.frontLayerVisible) {
          if (!currentGroup.animating
              && (renderMode != RenderState.RenderMode.RENDER_MODE_VIEWER
                  || scene.viewer.cameraController.follower.alignment
                  == CameraMotion.Alignment.NONE)
              && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
            fadeBottomLayer(currentGroup, 0.5f);
          } else {
            showBottomLayer();
            idle = false;
          }
        }
      }
      if (renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER
          && !currentGroup.animating) {
        scene.viewer.focusOn(selectedBP, currentGroup);
      }
    } else {
      // Deselection: three or fewer labels go back to COMPACT and more go to SPREAD, the viewport
      // returns to defaultBounds, and the labels fade to 0.001 or are laid out again under the
      // same condition as above.
      if (currentGroup != null && mode == LayoutMode.SELECTED) {
        localChange = false;
        if (nodes.size <= 3) {
          mode = LayoutMode.COMPACT;
        } else {
          mode = LayoutMode.SPREAD;
        }
        viewport.set(defaultBounds);
        setSelected(null);
        if (currentGroup.backLayerVisible) {
          if (!currentGroup.animating
              && (renderMode != RenderState.RenderMode.RENDER_MODE_VIEWER
                  || scene.viewer.cameraController.follower.alignment
                  == CameraMotion.Alignment.NONE)
              && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
            fadeTopLayer(currentGroup, 0.001f);
          } else {
            showTopLayer();
            idle = false;
          }
        } else {
          if (currentGroup.frontLayerVisible) {
            if (!currentGroup.animating
                && (renderMode != RenderState.RenderMode.RENDER_MODE_VIEWER
                    || scene.viewer.cameraController.follower.alignment
                    == CameraMotion.Alignment.NONE)
                && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
              fadeBottomLayer(currentGroup, 0.001f);
            } else {
              showBottomLayer();
              idle = false;
            }
          }
        }
        if (renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER
            && !currentGroup.animating) {
          scene.viewer.leaveFocus(true);
        }
      }
    }
    return localChange;
  }

  @Override
  public void onActivate(final SceneNode node) {
    // Adopts the model's item only when it holds exactly one; otherwise currentGroup is left as it
    // was.
    if (model.items.size == 1) {
      currentGroup = model.items.first();
      nodeVisuals = currentGroup.getTransformsByFurniture();
    }
  }

  @Override
  public void onRelease(final SceneNode node) {}

  @Override
  public void onActivate(final LayeredRepresentation changed) {
    // Rebuilds and lays out the back layer when it is shown, and in viewer mode refocuses the
    // camera on the selection.
    if (currentGroup != null && currentGroup.backLayerVisible) {
      nodeVisuals = currentGroup.getTransformsByFurniture();
      setNodes(currentGroup.getBackLayer());
      showTopLayer();
      if (selectedNode != null
          && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
        scene.viewer.focusOn(selectedNode, currentGroup);
      }
    }
  }

  @Override
  public void onMessage(final SceneNode node, final String name, final long time) {
    // With no item focused there is no layer to rebuild.
    if (currentGroup != null && currentGroup.backLayerVisible) {
      // Kills the running back-layer fade, type 3 on currentGroup, first so it does not keep
      // writing alphas over the new layout.
      stopTopFade();
      nodeVisuals = currentGroup.getTransformsByFurniture();
      setNodes(currentGroup.getBackLayer());
      showTopLayer();
    }
  }

  /**
   * Recomputes each unselected label's visibility with the same ray test as computeTargetScale,
   * against nodeVisuals, which must be set. Visible labels get 0.5 in SELECTED mode and 1
   * otherwise, and hidden ones get 0.001. With animate the values are tweened over 0.5 s, but only
   * in viewer mode; without it they are written straight to each label's offset.
   */
  final void refreshVisibility(final boolean animate) {
    final float[] alphas = new float[nodes.size];
    int index = 0;
    for (final BasepointRepresentation node : nodes) {
      if (node.state != LayoutMode.SELECTED) {
        pickRay.set(
            view.perspectiveCamera.position,
            node.getWorldPosition()
                .cpy()
                .sub(view.perspectiveCamera.position)
                .nor());
        pickNearestNode(pickRay, node, nodeVisuals);
        if (hitsByDistance.get(hitsByDistance.firstKey()) != null
            && hitsByDistance.get(hitsByDistance.firstKey()).getOwner() == node
            && !node.getScreenAnchor().equals(new Vector2())) {
          if (animate) {
            alphas[index] =
                (mode == LayoutMode.SELECTED ? 0.5f : 1f);
          } else {
            node.setOffset(mode == LayoutMode.SELECTED ? 0.5f : 1f);
          }
        } else {
          if (animate) {
            alphas[index] = 0.001f;
          } else {
            node.setOffset(0.001f);
          }
        }
      } else {
        alphas[index] = 1f;
      }
      index++;
    }
    if (animate
        && renderMode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
      Timeline.createParallel()
          .push(
              Tween.to(
                      currentGroup,
                      isTopVisible()
                          ? 3
                          : 4,
                      0.5f)
                  .target(alphas))
          .start(tweens);
    }
  }

  public void setCameraMoving(final boolean animate) {
    // Works only when there are labels. In COMPACT mode with no hide animation running, animate
    // true dims the visible layer over 0.1 s to 0.05, with the selected label kept at 1 and
    // back-layer labels hidden by their element set to 0.001; animate false lays the layer out
    // again. For the front layer, model constraints are deactivated and applied again with the
    // opposite of animate.
    if (nodes.size > 0) {
      if (mode == LayoutMode.COMPACT && !animating) {
        if (currentGroup != null && currentGroup.backLayerVisible) {
          if (animate) {
            final Array<BasepointRepresentation> nodes =
                currentGroup.getBackLayer();
            final float[] alphas = new float[nodes.size];
            int index = 0;
            for (final BasepointRepresentation node : nodes) {
              if (node.state == LayoutMode.SELECTED) {
                alphas[index++] = 1f;
                continue;
              }
              if (node.getAttachedElement() != null
                  && (node.getAttachedElement().refreshLayers()
                      || !node.getAttachedElement().getFrontLayer())) {
                alphas[index++] = 0.001f;
              } else {
                alphas[index++] = 0.05f;
              }
            }
            Timeline.createParallel()
                .push(
                    Tween.to(currentGroup, 3, 0.1f)
                        .target(alphas))
                .start(tweens);
          } else {
            showTopLayer();
          }
        } else {
          if (currentGroup != null && currentGroup.frontLayerVisible) {
            if (animate) {
              if (model.constraints != null) {
                model.constraints.active = false;
                scene.viewer.cameraController.follower.applyConstraints(
                    model.constraints, false);
              }
              final Array<BasepointRepresentation> nodes =
                  currentGroup.getFrontLayer();
              final float[] alphas = new float[nodes.size];
              int index = 0;
              for (final BasepointRepresentation node : nodes) {
                alphas[index++] = node.state == LayoutMode.SELECTED
                    ? 1f : 0.05f;
              }
              Timeline.createParallel()
                  .push(
                      Tween
                          .to(currentGroup, 4, 0.1f)
                          .target(alphas))
                  .start(tweens);
            } else {
              if (model.constraints != null) {
                model.constraints.active = false;
                scene.viewer.cameraController.follower.applyConstraints(
                    model.constraints, true);
              }
              showBottomLayer();
            }
          }
        }
      }
      // refreshEnabled keeps the last animate value, so the refresh runs once per change from true
      // to false while hovering. For example, calls true, false, false refresh only on the first
      // false; the initial true also lets a first false call refresh.
      if (refreshEnabled && !animate && hovering) {
        refreshEnabled = false;
        refreshVisibility(true);
      }
      refreshEnabled = animate;
    }
  }

  public boolean isTopVisible() {
    return currentGroup != null && currentGroup.backLayerVisible;
  }

  public boolean isBottomVisible() {
    return currentGroup != null && currentGroup.frontLayerVisible;
  }

  /**
   * Also caches the item's boxes for refreshVisibility, so node must not be null.
   */
  public void setCurrentNode(final Furniture2 node) {
    currentGroup = node;
    nodeVisuals = node.getTransformsByFurniture();
  }

  /**
   * Copies the references into this controller's own array, so the source, such as pendingNodes,
   * can be cleared afterwards.
   */
  public void setNodes(final Array<BasepointRepresentation> nodes) {
    this.nodes.clear();
    this.nodes.addAll(nodes);
  }

  /**
   * Restores the old selection's previousState by a direct field write, then stores the new one
   * and puts it in SELECTED, which switches mode too. nodes is refilled from the visible layer,
   * back layer first; with a selection every other label becomes SPREAD. Clearing with null leaves
   * mode unchanged.
   */
  private void setSelected(final BasepointRepresentation selected) {
    if (selectedNode != null) {
      selectedNode.state = selectedNode.previousState;
    }
    selectedNode = selected;
    if (selected != null) {
      selected.setState(LayoutMode.SELECTED);
      mode = LayoutMode.SELECTED;
    }
    if (currentGroup.backLayerVisible) {
      setNodes(currentGroup.getBackLayer());
    } else {
      if (currentGroup.frontLayerVisible) {
        setNodes(currentGroup.getFrontLayer());
      }
    }
    if (selectedNode != null) {
      for (final BasepointRepresentation rem : nodes) {
        if (rem.state != LayoutMode.SELECTED) {
          rem.setState(LayoutMode.SPREAD);
        }
      }
    }
  }

  /**
   * Records a layer to show later: front true means the back layer, applied by applyQueuedTop. The
   * two pending flags are set to opposite values here.
   */
  public void queueNodes(final Furniture2 node, final boolean front) {
    pendingTop = front;
    pendingBottom = !front;
    pendingGroup = node;
    pendingNodes.clear();
    pendingNodes.addAll(
            front ? node.getBackLayer() : node.getFrontLayer());
  }

  /**
   * Switches to the queued item and labels, then shows the layer; an empty queue keeps the current
   * nodes. The completion callback calls it when pendingTop is set after a selection move.
   */
  public void applyQueuedTop() {
    if (pendingGroup != null) {
      setCurrentNode(pendingGroup);
    }
    if (pendingNodes.size > 0) {
      setNodes(pendingNodes);
    }
    idle = true;
    showTopLayer();
    pendingGroup = null;
    pendingNodes.clear();
    pendingTop = false;
  }

  public void applyQueuedBottom() {
    if (pendingGroup != null) {
      setCurrentNode(pendingGroup);
    }
    if (pendingNodes.size > 0) {
      setNodes(pendingNodes);
    }
    idle = true;
    showBottomLayer();
    pendingGroup = null;
    pendingNodes.clear();
    pendingBottom = false;
  }

  public void stopTopFade() {
    // Kills the type 3 tweens on currentGroup, the type the back-layer fades use, leaving the
    // alphas where they stopped.
    tweens.killTarget(currentGroup, 3);
  }

  public void showNodeSet(final int layer) {
    // BASEPOINT loads the back layer and POI the front layer; other values, or a null
    // currentGroup, change nothing.
    if (currentGroup != null) {
      switch (layer) {
        case BasepointRepresentation.BasepointType.BASEPOINT ->
            setNodes(currentGroup.getBackLayer());
        case BasepointRepresentation.BasepointType.POI ->
            setNodes(currentGroup.getFrontLayer());
        default -> {}
      }
    }
  }

  public void saveMode() {
    lastMode = mode;
  }

  /** Occlusion of the labels by the furniture is on (EngineCommands.setOcclusion). */
  public boolean flag;
  /** Queued labels are laid out again every 10 frames in AR. */
  public boolean autoLayout = true;
  /** Kiosk and demo modes: the idle camera resets the scene after 30 s instead of following. */
  public boolean kioskMode, demoMode;
  /**
   * Index stored by resetScene.
   */
  public int currentScene;

  public boolean isKioskMode() {
    return kioskMode;
  }

  public boolean isDemoMode() {
    return demoMode;
  }

  /** Back to the scene's start: labels hidden, camera home. */
  public void resetScene(final int sceneIndex, final boolean kiosk, final boolean animate) {
    currentScene = sceneIndex;
    // Kills only this controller's tweens; camera tweens started by alignTo run on the follower's
    // own manager and keep going.
    tweens.killAll();
    idle = true;
    if (scene != null && scene.viewer != null) {
      scene.viewer.resetCamera(animate);
    }
  }

  /** Turns the camera to face the item's front (its Z axis), over the duration. */
  public void alignToWall(final Furniture2 item, final float duration) {
    // Vector3.mul with a Quaternion rotates the copy of +Z by the item's world rotation.
    alignTo(item, Vector3.Z.cpy().mul(item.getWorldRotation()), duration);
  }

  /** Turns the camera to look at the item from its front, above the floor. */
  public void alignToFloor(final Furniture2 item, final float duration) {
    // Adding (0, 1, 0) tilts the direction upward; the sum is passed to angleOf without
    // normalizing.
    alignTo(item, Vector3.Z.cpy().mul(item.getWorldRotation()).add(0, 1, 0), duration);
  }

  private void alignTo(final Furniture2 item, final Vector3 facing, final float duration) {
    // Does nothing without a viewer camera controller. Otherwise it starts two tweens of equal
    // duration on the follower's manager: type 4 targets the center of the item's bounds and type
    // 6 the angle CameraMath.angleOf gives for facing.
    if (scene == null || scene.viewer == null || scene.viewer.cameraController == null) {
      return;
    }
    final Vector3 center = item.getBounds().getCenter(new Vector3());
    Tween.to(scene.viewer.cameraController, 4, duration).target(center.x, center.y, center.z)
        .start(scene.viewer.cameraController.follower.tweenManager);
    Tween.to(scene.viewer.cameraController, 6, duration).target(CameraMath.angleOf(facing))
        .start(scene.viewer.cameraController.follower.tweenManager);
  }
}
