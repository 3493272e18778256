/*
 * Selects a table, triggers a long press to show the tool cursor and presses its "rotate" actor,
 * expecting the controller's tool to become its viewer object. It then presses the first Button of
 * the indicator group and finds the first ValueLabel on the tool stage, expecting it to be visible
 * with text ending in "1°".
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ValueLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolbarTest extends EngineTestBase {

  /**
   * Fires only a touchDown on pointer 0 with the button's stage set; no touchUp follows.
   */
  private static void press(final Actor button) {
    final InputEvent down = new InputEvent();
    down.setType(InputEvent.Type.touchDown);
    down.setPointer(0);
    down.setStage(button.getStage());
    button.fire(down);
  }

  @Test
  public void toolbarsSwitchTheToolAndShowTheNudgeValue() throws Exception {
    final Furniture2 table = loadTable(41);
    final TouchInputController tools = onEngine(() -> engine().touchController);
    onEngine(() -> {
      engine().scene.selection.add(table);
      // The long press must come after the table is selected and must make the cursor group hold
      // an actor named "rotate".
      tools.triggerLongPress(100, 100);
      press(((Group) tools.cursor).findActor("rotate"));
      return null;
    });
    assertSame("the rotate button picks the rotation tool", onEngine(() -> tools.viewer), onEngine(() -> tools.tool));

    final ValueLabel label = onEngine(() -> {
      Button nudge = null;
      // Only the first Button among the indicator's children is kept.
      for (final Actor actor : ((Group) tools.indicator).getChildren()) {
        if (actor instanceof Button && nudge == null) {
          nudge = (Button) actor;
        }
      }
      press(nudge);
      // Returns the first ValueLabel on the tool stage, or null if there is none, which the
      // assertNotNull below catches.
      for (final Actor actor : engine().toolStage.getActors()) {
        if (actor instanceof ValueLabel) {
          return (ValueLabel) actor;
        }
      }
      return null;
    });
    assertNotNull(label);
    assertTrue(onEngine(label::isVisible));
    assertTrue(onEngine(() -> label.getText().toString().endsWith("1°")));
  }
}
