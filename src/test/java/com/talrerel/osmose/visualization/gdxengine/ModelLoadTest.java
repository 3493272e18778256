/*
 * Loads table 7 and checks its metadata (one slot, one back-layer anchor, one front-layer point of
 * interest) and a width near 1000. It then waits until a SceneShader has joined the FilterRegistry
 * lighting listeners. Next it removes the model through EngineCommands.removeModels, expecting the
 * furniture listener to receive the same table and the scene to no longer find id 7. A second
 * removal of the same id must reach the error callback with a FurnitureException.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.FurnitureException;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;
import com.talrerel.osmose.visualization.gdxengine.shaders.SceneShader;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelLoadTest extends EngineTestBase {

  @Test
  public void loadsModelWithMetadataThenUnloadsIt() throws Exception {
    final Furniture2 table = loadTable(7);
    assertNotNull(table);
    assertEquals(1, table.config.slots.size);
    // one anchor (back layer) and one point of interest (front layer) from the metadata
    assertEquals(1, (int) onEngine(() -> table.getBackLayer().size));
    assertEquals(1, (int) onEngine(() -> table.getFrontLayer().size));
    // getDimensions fills the fresh vector that is passed in, and x must be 1000 within a
    // tolerance of 1.
    final Vector3 size = onEngine(() -> table.getBounds().getDimensions(new Vector3()));
    assertEquals(1000f, size.x, 1f);
    // the shown table is drawn by the scene pass, with a scene shader of the provider
    waitFor(() -> {
      // Polls until any registered lighting listener is a SceneShader.
      for (final LightingListener listener : FilterRegistry.getInstance().filters) {
        if (listener instanceof SceneShader) {
          return true;
        }
      }
      return false;
    });

    final List<Furniture2> removed = new ArrayList<>();
    onEngine(() -> {
      // The listener is added on the engine thread so that it is in place before the removal is
      // issued.
      engine().furnitureListeners.add(removed::add);
      return null;
    });
    // The success callback counts this latch down, because the removal completes asynchronously;
    // the await gives up after 10 seconds.
    final CountDownLatch done = new CountDownLatch(1);
    onEngine(() -> {
      EngineCommands.removeModels(null, 7, -1, false, done::countDown, e -> { });
      return null;
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // The first removed entry must be the very table that was loaded.
    assertEquals(table, removed.get(0));
    assertNull(onEngine(() -> engine().scene.findItemById(7)));

    // unloading it again reports the unknown furniture to the error callback
    final AtomicReference<Exception> error = new AtomicReference<>();
    final CountDownLatch failed = new CountDownLatch(1);
    onEngine(() -> {
      // Here the success callback does nothing and only the error callback records the exception
      // and releases the latch.
      EngineCommands.removeModels(null, 7, -1, false, () -> { }, e -> {
        error.set(e);
        failed.countDown();
      });
      return null;
    });
    assertTrue(failed.await(10, TimeUnit.SECONDS));
    assertTrue(error.get() instanceof FurnitureException);
  }
}
