/*
 * Checks that two wall-oriented selected tables moved by one screen delta shift by the same
 * non-zero vector. It also checks that a long press over a table's projected centre activates the
 * tools and shows the cursor, and that a 40-pixel drag moves the table while keeping y at 0 and
 * records a model state. Finally it checks that onIncrease(-1) nudges the position and, after
 * selectRotate, turns the heading by one degree.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchToolsTest extends EngineTestBase {

  @Test
  public void wallItemsNudgedTogetherMoveTheSameWay() throws Exception {
    final Furniture2 left = loadTable(32);
    final Furniture2 right = loadTable(33);
    final Vector3[] moves = onEngine(() -> {
      left.orientation = com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Orientation.wall;
      right.orientation = com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Orientation.wall;
      engine().scene.selection.add(left);
      engine().scene.selection.add(right);
      final Vector3 leftStart = left.translation.cpy();
      final Vector3 rightStart = right.translation.cpy();
      // A 5-pixel horizontal screen delta applied once to the whole selection.
      engine().touchController.panner.moveByScreenDelta(new com.badlogic.gdx.math.Vector2(5, 0), true);
      return new Vector3[] {left.translation.cpy().sub(leftStart), right.translation.cpy().sub(rightStart)};
    });
    assertTrue(moves[0].len() > 0);
    // Both translation deltas must be exactly equal.
    assertEquals(moves[0], moves[1]);
  }

  @Test
  public void longPressShowsToolsDragMovesAndNudgesStep() throws Exception {
    final Furniture2 table = loadTable(31);
    final int[] at = onEngine(() -> {
      // The projected centre is flipped to top-down Android y and truncated to whole pixels.
      final Vector3 screen = ContextStore.getInstance().camera.perspectiveCamera.project(table.getBounds().getCenter(new Vector3()));
      return new int[] {(int) screen.x, (int) (ContextStore.getInstance().camera.perspectiveCamera.viewportHeight - screen.y)};
    });
    final TouchInputController tools = onEngine(() -> engine().touchController);
    final Vector3 start = onEngine(() -> {
      engine().scene.selection.add(table);
      // Selecting first and then long-pressing is the order that makes the tools active.
      tools.triggerLongPress(at[0], at[1]);
      return table.translation.cpy();
    });
    assertTrue(onEngine(() -> tools.active));
    assertTrue(onEngine(() -> ((com.badlogic.gdx.scenes.scene2d.Actor) tools.cursor).isVisible()));

    onEngine(() -> {
      // Pointer 0 drags 40 pixels right from the table's centre.
      tools.touchDown(at[0], at[1], 0, 0);
      tools.touchDragged(at[0] + 40, at[1], 0);
      tools.touchUp(at[0] + 40, at[1], 0, 0);
      return null;
    });
    final Vector3 dragged = onEngine(() -> table.translation.cpy());
    assertTrue("the drag moves the table", dragged.dst(start) > 1f);
    assertEquals("it stays on the floor", 0f, dragged.y, 0.01f);
    assertNotNull("the move is recorded", EngineCommands.observeModelStates().value);

    // In move mode a negative step nudges the table, and the test polls until it has moved more
    // than 0.1.
    onEngine(() -> tools.onIncrease(-1));
    waitFor(() -> table.translation.dst(dragged) > 0.1f);

    final float heading = onEngine(() -> {
      // The heading is read right after the switch to rotation, before any nudge is applied.
      tools.selectRotate();
      return table.rotation.getAngleAround(Vector3.Y);
    });
    onEngine(() -> tools.onIncrease(-1));
    waitFor(() -> Math.abs(table.rotation.getAngleAround(Vector3.Y) - heading) > 0.01f);
    final float turned = onEngine(() -> table.rotation.getAngleAround(Vector3.Y));
    // The turn is compared by magnitude, so its direction does not matter; it must be 1 degree
    // within 0.05.
    assertEquals("a rotation nudge turns it one degree", 1f, Math.abs(turned - heading), 0.05f);
  }
}
