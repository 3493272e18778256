package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.ParentNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.SceneElement;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.snap.RenderGroup;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transform, membership and visibility of a scene node: a local translation, rotation and scale
 * under its parent group, and moves that respect the other furniture when physics is on.
 */
public abstract class SceneBase extends SceneElement implements ParentNode {

  /** The shown nodes; show adds the node, detach removes it. */
  protected final List<SceneElement> scene = ContextStore.getInstance().nodes;
  public final Vector3 translation = new Vector3();
  /** The node's location: the same vector as its translation. */
  public final Vector3 position = translation;
  public final Vector3 originOffset = new Vector3();
  public final Vector3 localPosition = new Vector3();
  public final Vector3 anchorPoint = new Vector3();
  public final Quaternion rotation = new Quaternion();
  public final Vector3 scale = new Vector3(1, 1, 1);
  public SceneBase anchor;
  public SceneGroup parentNode;
  public String name;
  public boolean selectable = true, pickable = true, snappable = true, castShadows = true, interactive, hidden;
  public boolean collidable = true, enabled = true;
  /** Placement state: off the floor, standing on it, moving, held against a floor or wall. */
  public boolean floating, standsOnFloor = true, animating, snappedToFloor, snappedToWall;
  public long slotIndex = -1;
  /** The node this one hangs on, set with its parent. */
  public ParentNode owner;
  /** Luminosity level (ComponentItems.LuminosityLevel) the node is drawn with. */
  public int luminosity = LuminosityLevel.NONE;
  /** Whether the node runs (animations, sounds); stop freezes it. */
  public boolean running = true;
  protected Model3D.Orientation orientation2 = Model3D.Orientation.floor;

  // Membership -----------------------------------------------------------------------------------

  public void setParent(final SceneGroup parent) {
    this.parentNode = parent;
    this.owner = parent;
  }

  public void setParent(final ComponentItems parent) {
    setParent((SceneGroup) parent);
  }

  @Override
  public SceneGroup getParentNode() {
    return parentNode;
  }

  public void detach() {
    scene.remove(this);
  }

  public void releaseResources() {
    release();
  }

  public abstract void dispose();

  public boolean isInteractive() {
    return interactive;
  }

  /** A layered representation: a part made of layers (SceneGroup casts composites to it). */
  public boolean isComposite() {
    return this instanceof LayeredRepresentation;
  }

  public boolean isLayered() {
    return isComposite();
  }

  /** A layered representation hung on a furniture. */
  public boolean isAccessory() {
    return isComposite() && parentNode instanceof Furniture2;
  }

  /** Whether the node is a layer that other layers stack on (layered representations are). */
  public boolean isPickable() {
    return false;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setSelectable(final boolean selectable) {
    this.selectable = selectable;
  }

  public void setCollidable(final boolean collidable) {
    this.collidable = collidable;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public void activate() {
    enabled = true;
  }

  public void deactivate() {
    enabled = false;
  }

  public void reset() {
    translation.setZero();
    rotation.idt();
    scale.set(1, 1, 1);
  }

  @Override
  public void refresh() {
    updateTransform();
  }

  @Override
  public void applyOrientation(final Model3D.Orientation orientation) {
    setOrientation(orientation);
  }

  public void setLuminosity(final int level) {
    luminosity = level;
  }

  /** Back to the visibility the node was made with. */
  public void resetVisibility() {
    hidden = false;
  }

  /** Applies an event to the node's visibility; true when it changed. Plain nodes take none. */
  public boolean updateVisibility(final Event event) {
    return false;
  }

  /** Whether moves of the node respect the other furniture. */
  public boolean physicsEnabled = true;

  public void setPhysicsEnabled(final boolean enabled) {
    physicsEnabled = enabled;
  }

  /**
   * With physics on, puts a node standing on the floor back on it (its bounds' bottom at 0);
   * snap also brings its heading to the nearest quarter turn.
   */
  public void applyPhysics(final boolean snap, final boolean animate) {
    if (!physicsEnabled) {
      return;
    }
    if (snap) {
      final float heading = rotation.getAngleAround(Vector3.Y);
      rotation.set(Vector3.Y, Math.round(heading / 90f) * 90f);
    }
    final BoundingBox2 box = getBounds();
    if (standsOnFloor && box.isValid() && orientation2 != Model3D.Orientation.wall) {
      translation.y -= box.position.y - box.dimensions.y / 2f;
    }
  }

  public void start() {
    running = true;
  }

  public void stop() {
    running = false;
  }

  /** Whether the node turns to its orientation (on while physics is on). */
  public boolean orientationEnabled;

  public void setOrientation(final boolean enabled) {
    orientationEnabled = enabled;
  }

  public void setOrientation(final Model3D.Orientation orientation) {
    this.orientation2 = orientation;
  }

  @Override
  public Model3D.Orientation getOrientation() {
    return orientation2;
  }

  /** Called each frame with the shared cameras. */
  public void update(final CameraController cameraController) {
    getTransformMatrix();
  }

  // Transform ------------------------------------------------------------------------------------

  /** Local to world: the parent's transform, then translation, rotation and scale. */
  @Override
  public Matrix4 getTransformMatrix() {
    if (parentNode != null) {
      transform.set(parentNode.getTransformMatrix());
    } else {
      transform.idt();
    }
    transform.translate(translation).rotate(rotation).scale(scale.x, scale.y, scale.z).translate(-originOffset.x, -originOffset.y, -originOffset.z);
    globalRotation.set(getWorldRotation());
    return transform;
  }

  public void updateTransform() {
    getTransformMatrix();
  }

  public Vector3 getWorldPosition() {
    return getTransformMatrix().getTranslation(new Vector3());
  }

  public Quaternion getWorldRotation() {
    final Quaternion q = parentNode != null ? parentNode.getWorldRotation() : new Quaternion();
    return q.mul(rotation);
  }

  public Vector3 getPosition() {
    return translation;
  }

  /** Sets the point of the node's content that stands on the node's origin (its pivot). */
  public void setPosition(final Vector3 pivot) {
    originOffset.set(pivot);
  }

  /** Puts the node at the position (the move is immediate; animate is kept for the callers). */
  public void moveTo(final Vector3 position, final boolean animate) {
    translation.set(position);
  }

  public void rotateTo(final Quaternion q, final boolean animate) {
    rotation.set(q);
  }

  public Matrix4 getWorldTransform() {
    return getTransformMatrix().cpy();
  }

  /** The world point the node rests on: the bottom centre of its bounds (back centre on a wall). */
  public Vector3 getBasePoint() {
    final BoundingBox2 bounds = getBounds();
    return bounds.isValid() ? bounds.setOrientation(getOrientation()).getReferencePoint(new Vector3()) : getWorldPosition();
  }

  /** The world point the node stands on: its origin, where its content's pivot is put. */
  public Vector3 getBasePosition() {
    return getWorldPosition();
  }

  public void applyRotation(final Quaternion q, final boolean relative) {
    if (relative) {
      rotation.mulLeft(q);
    } else {
      rotation.set(q);
    }
  }

  public void applyTranslation(final Vector3 t, final boolean relative) {
    if (relative) {
      translation.add(t);
    } else {
      translation.set(t);
    }
  }

  public void translate(final Vector3 t, final boolean relative) {
    applyTranslation(t, relative);
  }

  public void move(final Vector3 t, final boolean relative) {
    applyTranslation(t, relative);
  }

  public void setTranslation(final Vector3 t, final boolean relative) {
    applyTranslation(t, relative);
  }

  public void setRotation(final Quaternion q, final boolean relative) {
    applyRotation(q, relative);
  }

  public void setAxisRotation(final Vector3 axis, final float degrees, final boolean relative) {
    applyRotation(new Quaternion(axis, degrees), relative);
  }

  public void rotate(final Vector3 axis, final float degrees, final boolean relative) {
    applyRotation(new Quaternion(axis, degrees), relative);
  }

  /** Turns the node about a point of its parent's frame. */
  public void rotate(final Vector3 axis, final float degrees, final Vector3 origin) {
    final Quaternion q = new Quaternion(axis, degrees);
    translation.sub(origin).mul(q).add(origin);
    rotation.mulLeft(q);
  }

  /**
   * Moves the node; with physics on, a move that makes it overlap furniture not in ignore is
   * taken back. Returns whether the node moved.
   */
  public boolean translateWithPhysics(final Vector3 t, final boolean relative, final int mode, final Array<Furniture2> ignore) {
    final Vector3 before = translation.cpy();
    applyTranslation(t, relative);
    if (mode != PhysicsMode.NONE && collides(ignore)) {
      translation.set(before);
      return false;
    }
    return true;
  }

  /** Turns the node about origin; returns the angle applied, 0 when the turn would overlap. */
  public float rotateWithPhysics(final Vector3 axis, final float degrees, final Vector3 origin, final Array<Furniture2> ignore) {
    final Vector3 before = translation.cpy();
    final Quaternion rotationBefore = rotation.cpy();
    rotate(axis, degrees, origin);
    if (collides(ignore)) {
      translation.set(before);
      rotation.set(rotationBefore);
      return 0;
    }
    return degrees;
  }

  /** Puts the node on top of the support (floor) or against its front (wall). */
  public void placeOn(final Furniture2 support, final int mode, final Model3D.Orientation orientation, final Array<Furniture2> ignore) {
    final BoundingBox2 under = support.getBounds().copy();
    final BoundingBox2 mine = getBounds().copy();
    if (!under.isValid() || !mine.isValid()) {
      return;
    }
    if (orientation == Model3D.Orientation.wall) {
      translation.z += under.position.z + under.dimensions.z / 2f - (mine.position.z - mine.dimensions.z / 2f);
    } else {
      translation.y += under.position.y + under.dimensions.y / 2f - (mine.position.y - mine.dimensions.y / 2f);
    }
  }

  /** Whether the node's bounds overlap a shown furniture other than itself, its ancestors and ignore. */
  protected boolean collides(final Array<Furniture2> ignore) {
    if (!collidable) {
      return false;
    }
    final BoundingBox2 mine = getBounds().copy();
    for (final SceneElement element : scene) {
      if (!(element instanceof Furniture2) || element == this || ((Furniture2) element).parentNode != null
          || (ignore != null && ignore.contains((Furniture2) element, true)) || isAncestor((SceneBase) element)) {
        continue;
      }
      if (mine.intersects(((Furniture2) element).getBounds())) {
        return true;
      }
    }
    return false;
  }

  private boolean isAncestor(final SceneBase node) {
    for (SceneBase p = this; p != null; p = p.parentNode) {
      if (p == node) {
        return true;
      }
    }
    return false;
  }

  // Bounds and picking ---------------------------------------------------------------------------

  public BoundingBox2 getLocalBounds() {
    return new BoundingBox2();
  }

  /** The local bounds placed by the node's scale, rotation and translation, in its parent's frame. */
  public BoundingBox2 getBounds() {
    final BoundingBox2 local = getLocalBounds().copy();
    if (local.isValid()) {
      local.translate(originOffset.cpy().scl(-1));
      local.scale(scale.x, scale.y, scale.z);
      local.rotate(rotation);
      local.translate(translation);
    }
    return local;
  }

  public BoundingBox2 getBoundingBox() {
    return getBounds();
  }

  public BoundingBox2 getWorldBounds() {
    return getBounds().copy();
  }

  public BoundingBox2 getItemBounds() {
    return getBounds().copy();
  }

  public BoundingBox2 getTransform() {
    return getBounds().copy();
  }

  public BoundingBox2 getFootprint() {
    return getBounds();
  }

  public BoundingBox2 computeBounds(final Vector3 at, final Quaternion turn) {
    final BoundingBox2 box = getLocalBounds().copy();
    if (box.isValid()) {
      box.rotate(turn);
      box.translate(at);
    }
    return box;
  }

  public Map<Furniture2, BoundingBox2> getBoundsByFurniture() {
    return new HashMap<>();
  }

  public Map<Furniture2, BoundingBox2> getTransformsByFurniture() {
    return new HashMap<>();
  }

  public RenderGroup getRenderGroup() {
    return new RenderGroup(getLocalBounds());
  }

  /** Distance to the hit along the ray, -1 for none. */
  public float intersect(final Ray ray) {
    return intersect(ray, new Vector3());
  }

  public float intersect(final Ray ray, final Vector3 result) {
    final BoundingBox2 box = getBounds();
    // The bounds lie in the parent's frame: the world ray is taken there, the hit back to the world.
    final Matrix4 parent = parentNode != null ? parentNode.getTransformMatrix().cpy() : new Matrix4();
    if (box.isValid() && box.intersects(ray.cpy().mul(parent.cpy().inv()), result)) {
      return ray.origin.dst(result.mul(parent));
    }
    return -1;
  }

  public boolean hitTest(final Vector2 point) {
    return false;
  }
}
