/*
 * Drives the label layout through its modes on a loaded table: COMPACT once the viewport is set,
 * SELECTED and back to COMPACT by selecting one label twice, then SPREAD once a model with three
 * labels is selected. Each step changes engine state through onEngine, then waits on or asserts
 * against the controller taken from engine().viewState.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.math.Rectangle;
import com.talrerel.osmose.visualization.gdxengine.EngineTestBase;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController.LayoutMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LabelLayoutTest extends EngineTestBase {

  @Test
  public void compactLabelsThenSelectedThenSpread() throws Exception {
    final Furniture2 table = loadTable(61);
    final NodeLayoutController layout = onEngine(() -> {
      // the app gives the label areas: the screen, the view and the lower band
      EngineCommands.setViewport(e -> { }, new Rectangle(0, 0, 320, 470), new Rectangle(0, 0, 320, 470), new Rectangle(0, 0, 320, 200));
      return engine().viewState;
    });
    // Waits for bottomBounds to be set, so the mode is read only after the viewport given above
    // has been applied.
    waitFor(() -> layout.bottomBounds != null);
    assertEquals(LayoutMode.COMPACT, (int) onEngine(() -> layout.mode));
    final BasepointRepresentation poi = onEngine(() -> {
      engine().selectModel(61, true);
      // The first point of the table's front layer stands for its label in the checks that follow.
      return table.getFrontLayer().first();
    });
    assertTrue(onEngine(() -> table.frontLayerVisible && layout.nodes.contains(poi, true)));
    // the COMPACT labels fade in
    waitFor(() -> poi.offset > 0.99f);

    onEngine(() -> layout.select(poi));
    assertEquals(LayoutMode.SELECTED, (int) onEngine(() -> layout.mode));
    assertEquals(LayoutMode.SELECTED, (int) onEngine(() -> poi.state));
    // selecting it again lets it go: one label goes back to COMPACT
    onEngine(() -> layout.select(poi));
    assertEquals(LayoutMode.COMPACT, (int) onEngine(() -> layout.mode));

    // three labels or more are spread along their points
    final com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D<java.io.File> three =
        model("table3", "/engine/table3.json", com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Type.furniture);
    // The id set here is the one that selectModel(62, true) uses below.
    three.furnitureId = 62;
    load(three);
    onEngine(() -> {
      // Model 61 is deselected and the layout left to settle first, so the three nodes awaited
      // below come from model 62 alone.
      engine().selectModel(61, false);
      return null;
    });
    waitFor(() -> layout.idle);
    onEngine(() -> {
      engine().selectModel(62, true);
      return null;
    });
    waitFor(() -> layout.nodes.size == 3);
    assertEquals(LayoutMode.SPREAD, (int) onEngine(() -> layout.mode));
  }
}
