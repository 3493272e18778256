/*
 * Runs the engine through its lifecycle: the scene exists after startup, the overlay pass keeps
 * drawing frames, a resize reaches the perspective camera, and stopping the engine sets the scene
 * store's instance back to null.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineLifecycleTest extends EngineTestBase {

  @Test
  public void createRenderResizeDispose() throws Exception {
    assertNotNull(engine().scene);
    final int frames = onEngine(() -> FilterRegistry.getInstance().drawnFrames[FilterRegistry.Pass.OVERLAY.ordinal()]);
    // The counter is read once, then must climb by more than two, so the render loop is still
    // running.
    waitFor(() -> FilterRegistry.getInstance().drawnFrames[FilterRegistry.Pass.OVERLAY.ordinal()] > frames + 2);
    onEngine(() -> {
      fragment.engine.resize(640, 480);
      return null;
    });
    assertTrue(onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.viewportWidth == 640));
    // Dispose may finish after the fragment is removed, so the store is polled every 20 ms for up
    // to 10 s.
    stopEngine();
    final long end = System.currentTimeMillis() + 10000;
    while (ContextStore.instance != null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertNull("dispose releases the scene store", ContextStore.instance);
  }
}
