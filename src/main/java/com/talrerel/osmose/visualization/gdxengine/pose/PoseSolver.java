package com.talrerel.osmose.visualization.gdxengine.pose;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

/**
 * Settles the items that stood on a group about to leave the scene: each one resting on the
 * group's top comes down onto what is left under it (another item, or the floor at 0).
 */
public final class PoseSolver {
  /** Height difference within which an item counts as resting on another. */
  private static final float CONTACT = 1f;

  public final Array<Furniture2> group = new Array<>();
  public final Vector3 origin = new Vector3();

  public void solve(final Array<Furniture2> leaving, final Furniture2 removed, final Array<Furniture2> items) {
    for (final Furniture2 item : items) {
      if (leaving.contains(item, true) || item.orientation != com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Orientation.floor) {
        continue;
      }
      final BoundingBox2 box = item.getBounds().copy();
      if (!box.isValid() || !restsOn(box, leaving)) {
        continue;
      }
      final float bottom = box.position.y - box.dimensions.y / 2f;
      float floor = 0f;
      for (final Furniture2 other : items) {
        if (other == item || leaving.contains(other, true)) {
          continue;
        }
        final BoundingBox2 under = other.getBounds();
        final float top = under.position.y + under.dimensions.y / 2f;
        if (top <= bottom + CONTACT && top > floor && overlapsFootprint(box, under)) {
          floor = top;
        }
      }
      item.translate(new Vector3(0, floor - bottom, 0), true);
    }
  }

  private static boolean restsOn(final BoundingBox2 box, final Array<Furniture2> leaving) {
    final float bottom = box.position.y - box.dimensions.y / 2f;
    for (final Furniture2 support : leaving) {
      final BoundingBox2 under = support.getBounds();
      final float top = under.position.y + under.dimensions.y / 2f;
      if (Math.abs(top - bottom) <= CONTACT && overlapsFootprint(box, under)) {
        return true;
      }
    }
    return false;
  }

  private static boolean overlapsFootprint(final BoundingBox2 a, final BoundingBox2 b) {
    return Math.abs(a.position.x - b.position.x) * 2 < a.dimensions.x + b.dimensions.x
        && Math.abs(a.position.z - b.position.z) * 2 < a.dimensions.z + b.dimensions.z;
  }
}
