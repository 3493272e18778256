/*
 * Drives the viewer's touch and scroll handlers on the engine thread and reads the eye position
 * back as copies. It checks that a drag turns the camera and keeps turning after release until it
 * settles within 10 seconds. It also checks that a scroll of 2 moves the camera about 300 further
 * from a fixed target, that a two-finger spread brings it closer, and that
 * EngineCommands.resetCamera returns it within 5 units of its starting position.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OrbitCameraTest extends EngineTestBase {

  /**
   * Copies the position inside the engine call, so that later frames cannot change the returned
   * vector.
   */
  private static Vector3 eye() throws Exception {
    return onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.cpy());
  }

  @Test
  public void dragTurnsWithInertiaScrollAndPinchZoomAndResetGoesHome() throws Exception {
    loadTable(5);
    final Vector3 home = eye();
    final EngineContext viewer = onEngine(() -> engine().viewer);
    onEngine(() -> {
      // A 40-pixel horizontal drag with the left button, ended by a release at the same point.
      viewer.touchDown(100, 200, 0, Input.Buttons.LEFT);
      viewer.touchDragged(140, 200, 0);
      viewer.touchUp(140, 200, 0, Input.Buttons.LEFT);
      return null;
    });
    // each read waits for the next frame of the engine's loop
    final Vector3 turning = eye();
    assertTrue("the drag turns the camera", turning.dst(home) > 1f);
    assertTrue("it keeps turning after the release", eye().dst(turning) > 0.1f);
    final long end = System.currentTimeMillis() + 10000;
    boolean stopped = false;
    // Two back-to-back reads that differ by less than 0.01 count as stopped, checked repeatedly
    // until a 10-second deadline.
    while (!stopped && System.currentTimeMillis() < end) {
      stopped = eye().dst(eye()) < 0.01f;
    }
    assertTrue("and then stops", stopped);
    // the orbit keeps its distance to the target
    final float distance = onEngine(() -> {
      final PerspectiveCamera camera = ContextStore.getInstance().camera.perspectiveCamera;
      // The target is taken as the point home.len() ahead along the view direction and is fixed
      // before scrolling; a scroll amount of 2 is expected to add 300 units to the distance,
      // within 5.
      final Vector3 target = camera.position.cpy().add(camera.direction.cpy().scl(home.len()));
      viewer.scrolled(0, 2);
      return camera.position.dst(target);
    });
    assertEquals(home.len() + 300f, distance, 5f);

    // pinching apart brings the camera closer to its target
    final float far = eye().len();
    onEngine(() -> {
      // Pointer 1 goes down at 200 and moves to 260 while pointer 0 holds at 100, widening the
      // finger spread from 100 to 160 pixels.
      viewer.touchDown(100, 200, 0, Input.Buttons.LEFT);
      viewer.touchDown(200, 200, 1, Input.Buttons.LEFT);
      viewer.touchDragged(260, 200, 1);
      viewer.touchUp(260, 200, 1, Input.Buttons.LEFT);
      viewer.touchUp(100, 200, 0, Input.Buttons.LEFT);
      return null;
    });
    assertTrue("the pinch zooms in", eye().len() < far - 1f);

    onEngine(() -> {
      EngineCommands.resetCamera();
      return null;
    });
    // The reset is asynchronous, so the test polls until the camera is within 5 units of home.
    waitFor(() -> ContextStore.getInstance().camera.perspectiveCamera.position.dst(home) < 5f);
  }
}
