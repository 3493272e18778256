/*
 * Loads table 7, calls selectModel(-1, true) and reads the scene's constraints as a
 * DimensionMeasure, expecting width, height and depth texts of "100", "80" and "50" in MEASURE
 * mode. It then deselects, toggles model 7 on, waits for the camera follower's tweens to finish
 * and checks that the camera moved by more than one unit.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionMeasure;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasureAndFocusTest extends EngineTestBase {

  @Test
  public void measuresTheSceneInCentimetresAndFliesToAnItem() throws Exception {
    loadTable(7);
    final DimensionMeasure measure = onEngine(() -> {
      engine().selectModel(-1, true);
      return engine().scene.constraints;
    });
    // The table width of 1000 asserted in ModelLoadTest appears here as "100".
    assertEquals("100", measure.widthText);
    assertEquals("80", measure.heightText);
    assertEquals("50", measure.depthText);
    assertNotNull(measure.floorLabel);
    assertEquals(DimensionMeasure.Mode.MEASURE, measure.display.mode);

    // The position is copied because the engine keeps changing the live camera vector.
    final Vector3 before = onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.cpy());
    onEngine(() -> {
      engine().selectModel(-1, false);
      engine().toggleModel(7, true);
      return null;
    });
    // Waiting until no tween timeline runs ensures the flight has ended before the final position
    // is read.
    waitFor(() -> engine().viewer.viewerCamera.follower.tweenManager.getRunningTimelinesCount() == 0);
    final Vector3 after = onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.cpy());
    assertTrue("the camera flew", before.dst(after) > 1f);
  }
}
