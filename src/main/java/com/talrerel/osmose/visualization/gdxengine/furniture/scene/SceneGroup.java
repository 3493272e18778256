/*
 * Groups scene nodes so that visibility, rebuild, disposal, render context, picking and selection
 * pass down to the children. Bounds, render groups and ray hits are gathered up from them. Each
 * group starts with a GroupProxy child that forwards bounds and render-group queries back to the
 * group. Every aggregate loop skips the proxy, and the bounds and render-group loops also skip
 * nodes that have an owner. The three bounds methods reset and return one shared box, so each call
 * overwrites the box an earlier call returned. A pending rebuild runs on the next update.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Highlight;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.layout.SelectionSet;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.snap.RenderGroup;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;

import java.util.Map;

/**
 * <p>
 * Nœud de scène contenant d’autres nœuds de scène.
 * </p>
 */
public abstract class SceneGroup extends SceneNode {

  // FIELDS -------------------------------------------------------------------------------------------------------------
  public final Array<SceneNode> children = new Array<SceneNode>();
  /**
   * Shared result box reused by getBounds, getLocalBounds and boundsExcluding.
   */
  public final BoundingBox2 bounds;
  public final GroupProxy proxy;
  public Highlight highlight;
  private int selectionState;
  /**
   * Acted on and cleared by update.
   */
  protected boolean pendingRebuild;
  /** When on, group bounds lower than 500 are raised and stretched (see adjustHeight). */
  public static boolean enforceMinimumHeight;

  public SceneGroup() {
    super();
    // The proxy is added before anything else, so it is the first child.
    proxy = new GroupProxy(this);
    this.add(proxy);

    this.bounds = new BoundingBox2();
  }

  @Override
  public void update(final CameraController cameraController) {
    super.update(cameraController);

    // rebuild runs at most once per update, after the base update, and the flag is cleared whether
    // or not it ran.
    if (this.pendingRebuild) {
      rebuild();
    }
    this.pendingRebuild = false;
  }

  @Override
  public void dispose() {

    // Keeps removing the current first child until none are left, proxy and highlight included;
    // remove detaches, drops and disposes each one. A null entry ends the loop, since remove would
    // dereference it, and clear drops whatever remains.
    while (this.children.size > 0) {
      final SceneNode element = this.children.get(0);
      if (element == null) {
        break;
      }
      this.remove(element);
    }

    rebuild();

    this.children.clear();

    this.detach();
    this.releaseResources();
  }

  @Override
  public final void show() {
    super.show();

    for (final SceneNode child : this.children) {
      child.show();
    }
  }

  @Override
  public void hide() {
    super.hide();

    for (final SceneNode child : this.children) {
      child.hide();
    }
  }

  /**
   * No duplicate check; the group becomes the child's parent.
   */
  public final void add(final SceneNode child) {

    this.children.add(child);
    child.setParent(this);
  }

  /**
   * Removal also disposes the child, and removeValue matches by identity.
   */
  public final void remove(final SceneNode child) {
    child.setParent((ComponentItems) null);
    this.children.removeValue(child, true);
    child.dispose();
  }

  @Override
  public void rebuild() {

    for (final SceneNode child : this.children) {
      child.rebuild();
    }
  }

  @Override
  public BoundingBox2 getBounds() {

    this.bounds.reset();
    for (final SceneNode child : this.children) {
      // Le proxy et les nœuds rattachés à une représentation sont ignorés.
      if (child == this.proxy
          || child.getOwner() != null
          ) {
        continue;
      }

      final BoundingBox2 i = child.getBounds();
      if ((i != null) && i.isValid()) {
        this.bounds.merge(i);
      }
    }

    // A box under 500 tall is adjusted only while the static switch is on. Afterwards the box is
    // moved by the group's own translation, which getLocalBounds and boundsExcluding do not do.
    if (SceneGroup.enforceMinimumHeight) {
      if (this.bounds.dimensions.y < 500) {
        adjustHeight(this.bounds);
      }
    }
    this.bounds.translate(this.translation);

    return this.bounds;
  }

  @Override
  public final BoundingBox2 getLocalBounds() {

    this.bounds.reset();
    for (final SceneNode child : this.children) {
      // Le proxy et les nœuds rattachés à une représentation sont ignorés.
      if (child == this.proxy
          || child.getOwner() != null
          ) {
        continue;
      }

      final BoundingBox2 i = child.getLocalBounds();

      // Each child's local box is scaled, offset, translated and rotated by that child's own
      // transform, in that order, before it is merged.
      i.scale(child.scale.x, child.scale.y, child.scale.z);
      i.offset(child.translation.cpy());
      i.translate(child.translation);
      i.rotate(child.rotation.cpy());
      if ((i != null) && i.isValid()) {
        this.bounds.merge(i);
      }
    }

    if (SceneGroup.enforceMinimumHeight) {
      if (this.bounds.dimensions.y < 500) {
        adjustHeight(this.bounds);
      }
    }

    return this.bounds;
  }

  public final BoundingBox2 boundsExcluding(final SceneNode... excludedNodes) {

    this.bounds.reset();

    for (final SceneNode child : this.children) {
      if ((child == this.proxy) || (child.getOwner() != null) || ArrayUtils.contains(excludedNodes, child)) {
        continue;
      }

      BoundingBox2 i = null;
      // Composite children get the same exclusion list, so excluded nodes deeper in the tree are
      // left out too; other children give their full bounds.
      if (child.isComposite()) {
        final LayeredRepresentation compositeChild = (LayeredRepresentation) child;
        i = compositeChild.boundsExcluding(excludedNodes);
      } else {
        i = child.getBounds();
      }

      if ((i != null) && i.isValid()) {
        this.bounds.merge(i);
      }
    }

    if (SceneGroup.enforceMinimumHeight) {
      if (this.bounds.dimensions.y < 500) {
        adjustHeight(this.bounds);
      }
    }

    return this.bounds;
  }

  @Override
  public final float intersect(final Ray r) {
    // Returns the first positive distance in child order, not the nearest, and -1 when no child is
    // hit.
    for (final SceneNode child : this.children) {
      if (child == this.proxy) {
        continue;
      }

      final float intersectionDistance = child.intersect(r);
      if (intersectionDistance > 0) {
        return intersectionDistance;
      }
    }

    return -1;
  }

  @Override
  public final float intersect(final Ray r, final Vector3 result) {
    final Vector3 intersectionPoint = new Vector3();
    float nearestMeshDistance = Float.POSITIVE_INFINITY;

    for (final SceneNode child : this.children) {
      if (child == this.proxy) {
        continue;
      }

      float currentMeshDistance;
      // Only a closer positive hit overwrites result, so result holds the nearest hit point. It
      // stays untouched when nothing is hit and -1 is returned.
      if (((currentMeshDistance = child.intersect(r, intersectionPoint)) > 0) && (currentMeshDistance < nearestMeshDistance)) {
        nearestMeshDistance = currentMeshDistance;
        result.set(intersectionPoint);
      }
    }

    return ((Float.isInfinite(nearestMeshDistance)) ? -1 : nearestMeshDistance);
  }

  @Override
  public final boolean hitTest(final Vector2 mousePoint) {
    // Stops at the first child that reports a hit.
    for (final SceneNode mesh : this.children) {
      if (mesh == this.proxy) {
        continue;
      }

      final boolean hit = mesh.hitTest(mousePoint);
      if (hit) {
        return hit;
      }
    }

    return false;
  }

  @Override
  public final boolean pick(final Event performedEvent) {
    boolean result = true;
    // &= does not short-circuit, so pick runs on every ItemComponent child even after one returns
    // false. The result is true when there are none.
    for (final SceneNode element : this.children) {
      if (element instanceof ItemComponent) {
        result &= element.pick(performedEvent);
      }
    }
    return result;
  }

  @Override
  public final boolean isLoaded() {
    boolean result = true;
    for (final SceneNode element : this.children) {
      // True only when every ItemComponent child is loaded, and also when there are none.
      if (element instanceof ItemComponent) {
        result &= element.isLoaded();
      }
    }
    return result;
  }

  public final void setSelectionState(final int state) {

    this.selectionState = state;
    // SELECTED creates the highlight once, from the current local bounds, and adds it as a child;
    // selecting again keeps the old box. DESELECTED and NONE remove and dispose it. Any other
    // value is only stored.
    switch (this.selectionState) {
      case ComponentItems.LuminosityLevel.SELECTED:
        if (this.highlight == null) {
          this.highlight = new Highlight(this.getLocalBounds(), SelectionSet.highlightColor);
          this.add(this.highlight);
        }
        break;
      case ComponentItems.LuminosityLevel.DESELECTED:
      case ComponentItems.LuminosityLevel.NONE:
        if (this.highlight != null) {
          this.remove(this.highlight);
          this.highlight = null;
        }
        break;
    }
  }

  public final boolean isSelected() {
    return this.selectionState == ComponentItems.LuminosityLevel.SELECTED;
  }

  @Override
  public void applyContext(final RenderContext2 context) {

    for (final SceneNode element : this.children) {
      element.applyContext(context);
    }
  }

  @Override
  public BoundingBox2 getFootprint() {
    return null;
  }

  @Override
  public Map<Furniture2, BoundingBox2> getBoundsByFurniture() {
    return null;
  }

  /**
   * Child that lets a group appear among its own children: its bounds and render group come from
   * the group, and applying a context to it does nothing.
   */
  public final static class GroupProxy extends Item {
    private final SceneGroup group;

    public GroupProxy(final SceneGroup group) {
      super();
      this.snappable = false;
      this.group = group;
    }

    @Override
    public final BoundingBox2 getBounds() {
      return this.group.getBounds();
    }

    @Override
    public final void applyContext(final RenderContext2 context) {}

    @Override
    public final BoundingBox2 getLocalBounds() {
      return this.group.getLocalBounds();
    }

    @Override
    public final RenderGroup getRenderGroup() {
      return this.group.getRenderGroup();
    }
  }

  @Override
  public final RenderGroup getRenderGroup() {
    RenderGroup result = new RenderGroup();
    for (final SceneNode renderable : this.children) {
      // Same exclusions as getBounds: the proxy, which would recurse, and owned nodes.
      if (renderable == this.proxy || renderable.getOwner() != null) {
        continue;
      }

      RenderGroup currentGroup = renderable.getRenderGroup();
      if (renderable.isComposite()) {
        final LayeredRepresentation intermediate = (LayeredRepresentation) renderable;
        final Vector3 position = intermediate.translation;
        Vector3 referenceNormal = new Vector3();

        // Composite children turn about Y on the floor and about Z for wall or floor_and_wall; any
        // other orientation leaves a zero axis. The child's angle is applied as 360 minus it, so
        // 90 degrees becomes a 270-degree rotation. A NaN angle skips the rotation, and the
        // translation is applied after it.
        switch (intermediate.orientation) {
          case floor:
            referenceNormal = Vector3.Y.cpy();
            break;
          case floor_and_wall:
          case wall:
            referenceNormal = Vector3.Z.cpy();
            break;
          default:
            break;
        }

        final float degreesRotation = renderable.rotation.getAngleAround(referenceNormal);
        if (!Float.isNaN(degreesRotation)) {
          currentGroup.transform(new Matrix4().setToRotation(referenceNormal, 360 - degreesRotation));
        }
        currentGroup.translate(position.cpy());
      } else {
        // Other children are translated first, then rotated about the origin.
        currentGroup.translate(renderable.translation.cpy());
        currentGroup.rotateAround(Vector3.Zero.cpy(), renderable.rotation.cpy());
      }

      if ((currentGroup != null) && currentGroup.isValid()) {
        result.add(currentGroup);
      }
    }
    return result;
  }

  private static void adjustHeight(final BoundingBox2 i) {

    // Takes the box top as centre minus half height plus height and compares it with zero, the y
    // of Vector3.X. A box 200 tall centred at y 100 has its top at 200, so offset gets y 200.
    // Centred at -400 its top is -300, so offset gets 200 + 300 = 500. extendTo then gets y 3000.
    final float dimension = i.getCenterY();
    float position = dimension - i.dimensions.y / 2f + i.dimensions.y;
    final Vector3 roomStart = Vector3.X;

    if (position < roomStart.y) {
      position = i.dimensions.y + Math.abs(position);
    } else {
      position = i.dimensions.y;
    }

    i.offset(new Vector3(0, position, 0));

    i.extendTo(new Vector3(0, 3000, 0));
  }
}
