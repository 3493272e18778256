/*
 * Places three tables on the x axis at 0, 1030 and 5000 and runs the scene tracker's snapFurniture
 * on a group that holds only the first. The group must gain exactly one constraint, to the table
 * at 1030, with an offset equal to that table's translation.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.core.graph.FurnitureGroup;
import com.talrerel.osmose.visualization.gdxengine.core.graph.SnapConstraint;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnapTest extends EngineTestBase {

  @Test
  public void snapsNeighboursWithinFiftyIntoGroups() throws Exception {
    final Furniture2 a = loadTable(21);
    final Furniture2 b = loadTable(22);
    final Furniture2 far = loadTable(23);
    final FurnitureGroup group = onEngine(() -> {
      a.translation.set(0, 0, 0);
      b.translation.set(1030, 0, 0);
      far.translation.set(5000, 0, 0);
      final FurnitureGroup start = new FurnitureGroup();
      start.add(a);
      // The candidate list includes the moved item a itself; only b may be linked, and far must
      // not be.
      engine().scene.tracker.snapFurniture(start, a, new Array<>(new Furniture2[] {a, b, far}));
      return start;
    });
    assertEquals(1, group.constraints.size);
    final SnapConstraint<?> link = group.constraints.first();
    assertEquals(b, link.to.getFurniture());
    assertEquals(0f, link.offset.y, 0f);
    // The offset is b's position relative to a at the origin, so (1030, 0, 0).
    assertEquals(new Vector3(1030, 0, 0), link.offset);
  }
}
