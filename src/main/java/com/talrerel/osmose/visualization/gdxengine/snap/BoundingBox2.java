/*
 * Oriented box used for snapping: a centre, three extents in its own frame and a rotation
 * quaternion, from which update derives the world axes and the cached width, height, depth and
 * angle. Every method that changes the rotation or the extents calls update, so those caches stay
 * in step; moving the centre alone does not need it. Corners come from the same data and feed the
 * grow, overlap, containment, ray and distance queries, which map points into the box frame with
 * the conjugate rotation. A box with any negative extent counts as empty: it takes the first box
 * added to it, and it neither intersects nor contains anything.
 */
package com.talrerel.osmose.visualization.gdxengine.snap;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Oriented bounding box: a centre, a size along its own three axes and a rotation about the
 * centre. An empty box has a negative size.
 */
public class BoundingBox2 implements BoundingVolume {
  public final Vector3 position = new Vector3();
  /**
   * Full extents along the box's own X, Y and Z; -1 on every axis marks the empty box, as reset
   * sets it.
   */
  public final Vector3 dimensions = new Vector3(-1, -1, -1);
  /** Width, depth and up axes in world space (A and B lie on the floor). */
  public final Vector3 axisA = new Vector3(Vector3.X), axisB = new Vector3(Vector3.Z), axisC = new Vector3(Vector3.Y);
  /**
   * Aliases of the axis vectors, not copies, so they follow every update.
   */
  public final Vector3 up = axisC, widthAxis = axisA, depthAxis = axisB;
  /**
   * Last value given to setOffset; set copies it and reset zeroes it, while the shift itself is
   * already part of position.
   */
  public final Vector3 offset = new Vector3();
  /**
   * Caches refreshed by update from dimensions and rotation; writing to them does not change the
   * box.
   */
  public float width, height, depth, angle;
  public Model3D.Orientation orientation = Model3D.Orientation.floor;
  private final Quaternion rotation = new Quaternion();

  public BoundingBox2() {
    reset();
  }

  public BoundingBox2(final Vector3 min, final Vector3 max) {
    setMinMax(min, max);
  }

  /** A box of the given size centred on center, its depth axis turned toward dir. */
  public BoundingBox2(final Vector3 center, final Vector3 dir, final Vector3 size) {
    position.set(center);
    dimensions.set(size);
    if (!dir.isZero()) {
      // Shortest rotation taking +Z onto the normalised direction; a zero direction keeps the
      // identity.
      rotation.setFromCross(Vector3.Z, dir.cpy().nor());
    }
    update();
  }

  private void setMinMax(final Vector3 min, final Vector3 max) {
    // The centre is the midpoint and the extents the difference: min (0,0,0) and max (2,4,6) give
    // centre (1,2,3) and size (2,4,6). A min above max leaves a negative extent, and so an empty
    // box.
    position.set(min).add(max).scl(0.5f);
    dimensions.set(max).sub(min);
    rotation.idt();
    update();
  }

  private void update() {
    axisA.set(Vector3.X).mul(rotation);
    axisB.set(Vector3.Z).mul(rotation);
    axisC.set(Vector3.Y).mul(rotation);
    width = dimensions.x;
    height = dimensions.y;
    depth = dimensions.z;
    // Angle of the rotation's twist about world Y, in degrees.
    angle = rotation.getAngleAround(Vector3.Y);
  }

  public BoundingBox2 reset() {
    position.setZero();
    dimensions.set(-1, -1, -1);
    offset.setZero();
    rotation.idt();
    update();
    return this;
  }

  public boolean isValid() {
    return dimensions.x >= 0 && dimensions.y >= 0 && dimensions.z >= 0;
  }

  /** Grows this box to hold the other, in this box's frame (world axes when this one is empty). */
  public BoundingBox2 extend(final BoundingBox2 other) {
    if (other == null || !other.isValid()) {
      return this;
    }
    // An empty box takes the other's frame and size outright instead of growing from its -1
    // extents.
    if (!isValid()) {
      return set(other);
    }
    // Each corner of the other box is moved into this box's frame; the local bounds start at this
    // box's own half extents, so it never shrinks.
    final Quaternion inv = rotation.cpy().conjugate();
    final Vector3 min = new Vector3(dimensions).scl(-0.5f), max = new Vector3(dimensions).scl(0.5f);
    for (final Vector3 corner : other.getCorners()) {
      // getCorners makes fresh vectors, so changing them in place touches no shared state.
      final Vector3 local = corner.sub(position).mul(inv);
      min.set(Math.min(min.x, local.x), Math.min(min.y, local.y), Math.min(min.z, local.z));
      max.set(Math.max(max.x, local.x), Math.max(max.y, local.y), Math.max(max.z, local.z));
    }
    // The new local centre is rotated back to world space and added; local X bounds of -1 and 3
    // move the centre 1 along axisA and give a width of 4.
    position.add(min.cpy().add(max).scl(0.5f).mul(rotation));
    dimensions.set(max).sub(min);
    update();
    return this;
  }

  public BoundingBox2 merge(final BoundingBox2 other) {
    return extend(other);
  }

  public BoundingBox2 extendTo(final Vector3 point) {
    // A point becomes a valid box of size zero, so extending an empty box by it gives that point
    // with size zero.
    final BoundingBox2 p = new BoundingBox2(point, point);
    return extend(p);
  }

  public BoundingBox2 translate(final Vector3 translation) {
    position.add(translation);
    return this;
  }

  public BoundingBox2 offset(final Vector3 translation) {
    position.add(translation);
    return this;
  }

  /**
   * Extents scale along the box's own axes and only for a valid box, so the -1 marker stays; the
   * centre always scales about the world origin.
   */
  public BoundingBox2 scale(final float x, final float y, final float z) {
    if (isValid()) {
      dimensions.scl(x, y, z);
      update();
    }
    position.scl(x, y, z);
    return this;
  }

  /** Turns the box about the world origin. */
  public BoundingBox2 rotate(final Quaternion q) {
    return rotate(Vector3.Zero, q);
  }

  public BoundingBox2 rotate(final Vector3 origin, final Quaternion q) {
    // The centre turns about origin, and the same turn is applied after the existing rotation, so
    // centre and axes stay consistent.
    position.sub(origin).mul(q).add(origin);
    rotation.mulLeft(q);
    update();
    return this;
  }

  public BoundingBox2 transform(final Matrix4 m) {
    // Only the matrix's rotation, normalised out of any scale, turns the frame; the centre takes
    // the full transform and the extents stay as they are.
    final Quaternion q = m.getRotation(new Quaternion(), true);
    position.mul(m);
    rotation.mulLeft(q);
    update();
    return this;
  }

  public Quaternion getRotation() {
    return rotation.cpy();
  }

  public Vector3 getDimensions(final Vector3 out) {
    return out.set(dimensions);
  }

  @Override
  public Vector3 getCenter(final Vector3 out) {
    return out.set(position);
  }

  public float getCenterY() {
    return position.y;
  }

  public BoundingBox2 copy() {
    return new BoundingBox2().set(this);
  }

  /**
   * Copies every field, orientation and offset included, then refreshes the cached axes.
   */
  public BoundingBox2 set(final BoundingBox2 other) {
    position.set(other.position);
    dimensions.set(other.dimensions);
    offset.set(other.offset);
    rotation.set(other.rotation);
    orientation = other.orientation;
    update();
    return this;
  }

  /** A box of the given size centred on center, turned by angle degrees about up. */
  public BoundingBox2 set(final Vector3 center, final float width, final float height, final float depth, final float angle, final Vector3 reference) {
    position.set(center);
    dimensions.set(width, height, depth);
    // A pure turn of angle degrees about world Y; any earlier tilt is dropped.
    rotation.set(Vector3.Y, angle);
    update();
    return this;
  }

  public BoundingBox2 setPosition(final Vector3 center) {
    position.set(center);
    return this;
  }

  public BoundingBox2 setOrientation(final Model3D.Orientation orientation) {
    this.orientation = orientation;
    return this;
  }

  public BoundingBox2 setOffset(final Vector3 offset) {
    this.offset.set(offset);
    // Each call shifts the centre by the given amount on top of any earlier shift.
    position.add(offset);
    return this;
  }

  /** World corners, in the order of the corner getters: bottom then top, left then right, back then front. */
  public Array<Vector3> getCorners() {
    final Array<Vector3> corners = new Array<>(8);
    for (int i = 0; i < 8; i++) {
      // Bit 0 of i picks right, bit 1 top and bit 2 front; i = 5 (binary 101) is the right,
      // bottom, front corner.
      corners.add(corner((i & 1) != 0, (i & 2) != 0, (i & 4) != 0, new Vector3()));
    }
    return corners;
  }

  private Vector3 corner(final boolean right, final boolean top, final boolean front, final Vector3 out) {
    out.set(dimensions.x * (right ? .5f : -.5f), dimensions.y * (top ? .5f : -.5f), dimensions.z * (front ? .5f : -.5f));
    return out.mul(rotation).add(position);
  }

  public Vector3 getBackLeftBottom(final Vector3 out) { return corner(false, false, false, out); }
  public Vector3 getBackRightBottom(final Vector3 out) { return corner(true, false, false, out); }
  public Vector3 getBackLeftTop(final Vector3 out) { return corner(false, true, false, out); }
  public Vector3 getBackRightTop(final Vector3 out) { return corner(true, true, false, out); }
  public Vector3 getFrontLeftBottom(final Vector3 out) { return corner(false, false, true, out); }
  public Vector3 getFrontRightBottom(final Vector3 out) { return corner(true, false, true, out); }
  public Vector3 getFrontLeftTop(final Vector3 out) { return corner(false, true, true, out); }
  public Vector3 getFrontRightTop(final Vector3 out) { return corner(true, true, true, out); }

  /** The centre of the bottom face for a floor item, of the back face for a wall item. */
  public Vector3 getReferencePoint(final Vector3 out) {
    return orientation == Model3D.Orientation.wall ? out.set(getWallAnchor()) : out.set(getFloorAnchor());
  }

  public Vector3 getFloorAnchor() {
    // The centre minus half the height along axisC: an unrotated box at (0,5,0) with height 10
    // anchors at (0,0,0).
    return new Vector3(axisC).scl(-dimensions.y / 2f).add(position);
  }

  public Vector3 getWallAnchor() {
    return new Vector3(axisB).scl(-dimensions.z / 2f).add(position);
  }

  /** The world axis-aligned box around this one. */
  public BoundingBox toBoundingBox() {
    final BoundingBox box = new BoundingBox();
    // Starts inverted so the first corner sets the bounds; an empty oriented box therefore returns
    // this empty box.
    box.inf();
    if (isValid()) {
      for (final Vector3 corner : getCorners()) {
        box.ext(corner);
      }
    }
    return box;
  }

  /** Separating-axis test of two oriented boxes. */
  public boolean intersects(final BoundingBox2 other) {
    if (!isValid() || !other.isValid()) {
      return false;
    }
    final Array<Vector3> axes = new Array<>();
    // At most fifteen candidate axes: the six face normals plus the nine edge cross products.
    axes.addAll(axisA, axisB, axisC, other.axisA, other.axisB, other.axisC);
    for (final Vector3 a : new Vector3[] {axisA, axisB, axisC}) {
      for (final Vector3 b : new Vector3[] {other.axisA, other.axisB, other.axisC}) {
        final Vector3 c = a.cpy().crs(b);
        // Near-parallel edges give an almost zero cross product that cannot separate the boxes and
        // would not normalise, so it is skipped.
        if (c.len2() > 1e-6f) {
          axes.add(c.nor());
        }
      }
    }
    final Array<Vector3> mine = getCorners(), theirs = other.getCorners();
    for (final Vector3 axis : axes) {
      float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE, minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
      for (int i = 0; i < 8; i++) {
        final float pa = mine.get(i).dot(axis), pb = theirs.get(i).dot(axis);
        minA = Math.min(minA, pa);
        maxA = Math.max(maxA, pa);
        minB = Math.min(minB, pb);
        maxB = Math.max(maxB, pb);
      }
      // A gap on any one axis proves the boxes apart; touching projections count as apart, so
      // boxes that only share a face do not intersect.
      if (maxA <= minB || maxB <= minA) {
        return false;
      }
    }
    return true;
  }

  public boolean contains(final BoundingBox2 other) {
    if (!isValid() || !other.isValid()) {
      return false;
    }
    final Quaternion inv = rotation.cpy().conjugate();
    for (final Vector3 corner : other.getCorners()) {
      final Vector3 local = corner.sub(position).mul(inv);
      // A corner may stand out by at most 0.001 past each half extent, so coincident faces still
      // count as contained.
      if (Math.abs(local.x) > dimensions.x / 2f + 1e-3f || Math.abs(local.y) > dimensions.y / 2f + 1e-3f
          || Math.abs(local.z) > dimensions.z / 2f + 1e-3f) {
        return false;
      }
    }
    return true;
  }

  /** Hit point of the ray with the box, written into result. */
  public boolean intersects(final Ray ray, final Vector3 result) {
    if (!isValid()) {
      return false;
    }
    final Quaternion inv = rotation.cpy().conjugate();
    // The ray is carried into the box frame so an origin-centred axis-aligned box can be tested;
    // the hit is then brought back to world space.
    final Ray local = new Ray(ray.origin.cpy().sub(position).mul(inv), ray.direction.cpy().mul(inv));
    final BoundingBox box = new BoundingBox(dimensions.cpy().scl(-0.5f), dimensions.cpy().scl(0.5f));
    if (!Intersector.intersectRayBounds(local, box, result)) {
      return false;
    }
    result.mul(rotation).add(position);
    return true;
  }

  public boolean intersect(final Ray ray, final Vector3 result) {
    return intersects(ray, result);
  }

  /**
   * Gap between this box and another one, measured along this box's axes (0 when they touch or
   * overlap); a volume that is not a box counts as its centre.
   */
  public float distance(final BoundingVolume other) {
    final Quaternion inv = rotation.cpy().conjugate();
    final Vector3 min = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    final Vector3 max = new Vector3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    // A volume that is not a box contributes only its centre.
    final Array<Vector3> points = other instanceof BoundingBox2 ? ((BoundingBox2) other).getCorners()
        : new Array<>(new Vector3[] {other.getCenter(new Vector3())});
    for (final Vector3 point : points) {
      final Vector3 local = point.sub(position).mul(inv);
      min.set(Math.min(min.x, local.x), Math.min(min.y, local.y), Math.min(min.z, local.z));
      max.set(Math.max(max.x, local.x), Math.max(max.y, local.y), Math.max(max.z, local.z));
    }
    final Vector3 half = dimensions.cpy().scl(0.5f);
    // Per axis, the gap is how far the other's local span lies outside this box's half extents,
    // zero on overlap: half width 1 and a span of 3 to 5 give 2. The gaps on all three axes then
    // combine as one diagonal length.
    final Vector3 gap = new Vector3(Math.max(0, Math.max(min.x - half.x, -half.x - max.x)),
        Math.max(0, Math.max(min.y - half.y, -half.y - max.y)), Math.max(0, Math.max(min.z - half.z, -half.z - max.z)));
    return gap.len();
  }
}
