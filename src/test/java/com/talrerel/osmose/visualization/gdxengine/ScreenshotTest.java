/*
 * Moves the camera to a custom view, then registers render listeners whose pixmap callback writes
 * a PNG and records the camera position at capture time. It checks that the capture has the back
 * buffer's width, that the file is not empty, that the shot was taken more than 100 units away
 * from the custom view, and that the camera returns to that view afterwards.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenshotTest extends EngineTestBase {

  @Test
  public void screenshotIsTakenAfterTheFrameAndWritten() throws Exception {
    final File file = new File(Files.createTempDirectory("shot").toFile(), "shot.png");
    final AtomicReference<Pixmap> shot = new AtomicReference<>();
    final AtomicReference<Vector3> shotFrom = new AtomicReference<>();
    final CountDownLatch done = new CountDownLatch(1);
    // the shot is taken from the reset view, and the view the user had comes back afterwards
    final Vector3 before = onEngine(() -> {
      // update() recomputes the camera matrices after the position is moved.
      ContextStore.getInstance().camera.perspectiveCamera.position.set(1500, 900, 2500);
      ContextStore.getInstance().camera.perspectiveCamera.update();
      return ContextStore.getInstance().camera.perspectiveCamera.position.cpy();
    });
    onEngine(() -> {
      // The second listener receives the captured pixmap; it counts the latch down only after the
      // file is written and the position is recorded.
      EngineCommands.setRenderListeners(e -> { }, pixmap -> {
        PixmapIO.writePNG(Gdx.files.absolute(file.getAbsolutePath()), pixmap);
        shot.set(pixmap);
        shotFrom.set(ContextStore.getInstance().camera.perspectiveCamera.position.cpy());
        done.countDown();
      });
      return null;
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(Gdx.graphics.getBackBufferWidth(), shot.get().getWidth());
    assertTrue(file.length() > 0);
    assertTrue("taken from the reset view", shotFrom.get().dst(before) > 100f);
    // The return to the user's view is asynchronous, so the test polls until the camera is within
    // 1 unit of it.
    waitFor(() -> ContextStore.getInstance().camera.perspectiveCamera.position.dst(before) < 1f);
  }
}
