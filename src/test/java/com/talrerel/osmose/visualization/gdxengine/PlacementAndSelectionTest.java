/*
 * Checks that two loaded tables are placed without overlap and rest on the floor, and that
 * findFreePosition throws PlacementException when a floating item bounds a range that is already
 * occupied. It also dispatches Android tap events on the fragment's view: a tap over a table's
 * projected centre must select it, and a tap near the corner must reach SceneLoader.clicks
 * observers.
 */
package com.talrerel.osmose.visualization.gdxengine;

import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;

import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlacementAndSelectionTest extends EngineTestBase {

  @Test
  public void placesWithoutOverlapAndRefusesWhenFull() throws Exception {
    final Furniture2 first = loadTable(1);
    final Furniture2 second = loadTable(2);
    assertFalse(onEngine(() -> first.getBounds().intersects(second.getBounds())));
    assertEquals(0f, onEngine(() -> second.getBounds().getFloorAnchor().y), 1f);

    // A floating item one table large bounds the placement, and a table already stands in it.
    final Furniture2 third = loadTable(3);
    final Exception refused = onEngine(() -> {
      // First is marked floating and then released and activated, so it becomes the range that
      // bounds the placement; third is then moved onto first's spot, leaving no free room for
      // second.
      first.floating = true;
      engine().scene.onRelease(first);
      engine().scene.onActivate(first);
      third.translation.set(first.translation);
      // The exception is returned rather than thrown so that the check happens on the test thread.
      try {
        engine().scene.findFreePosition(second, true);
        return null;
      } catch (final PlacementException e) {
        return e;
      }
    });
    if (refused == null) {
      fail("no PlacementException in a full placement range");
    }
  }

  @Test
  public void aTapOnTheViewSelectsTheItemUnderIt() throws Exception {
    final Furniture2 table = loadTable(4);
    // The projection gives y measured up from the bottom, while Android touch y runs down from the
    // top, hence the flip below.
    final Vector3 screen = onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera
        .project(table.getBounds().getCenter(new Vector3())));
    final float x = screen.x;
    final float y = onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.viewportHeight) - screen.y;
    // A down at time 0 and an up at 10 ms at the same point form a tap.
    fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    // The selection handles are compared by identity.
    waitFor(() -> engine().scene.selection.handles.contains(table, true));
  }

  @Test
  public void aTapOnEmptySpaceIsAClickOfTheScene() throws Exception {
    final AtomicReference<Boolean> clicked = new AtomicReference<>();
    SceneLoader.clicks().addObserver(clicked::set);
    // The point (2, 2) is expected to hit no furniture.
    fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
    fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
    // Boolean.TRUE.equals treats a still-null reference as not clicked.
    waitFor(() -> Boolean.TRUE.equals(clicked.get()));
  }
}
