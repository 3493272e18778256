/*
 * Drives the engine started by EngineTestBase in its editor and white-page modes through
 * EngineCommands, then checks what the observers receive. switchTo asks for a render mode through
 * loadTexture and waits until the engine's render state reports it. The editor test draws a
 * stroke, clears it and redoes it, expecting a mask built from the stroke's points. The white-page
 * test sends touches to the page and reads back the tap and a path in photo pixels. The last test
 * checks that the camera pose reaches the verticality observer that is still registered.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.common.events.Registration;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.editor.mask.MaskResult;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.interfaces.VerticalityResult;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditorAndWhitePageTest extends EngineTestBase {

  /**
   * loadTexture carries only the mode here, with null arguments and a no-op callback; the wait is
   * needed because the render state is checked only after the call returns.
   */
  private static void switchTo(final RenderState.RenderMode mode) throws Exception {
    onEngine(() -> {
      EngineCommands.loadTexture(null, e -> { }, mode, null);
      return null;
    });
    waitFor(() -> engine().renderState.mode == mode);
  }

  @Test
  public void photoEditorCommandsReachTheEditor() throws Exception {
    switchTo(RenderState.RenderMode.RENDER_MODE_EDITOR);
    // A 64 by 48 photo, made on the engine loop like every other engine call in these tests.
    final Pixmap photo = onEngine(() -> new Pixmap(64, 48, Pixmap.Format.RGBA8888));
    onEngine(() -> {
      // The photo is handed to the editor; later the gesture builder must hold this same object.
      EngineCommands.exportImage(photo, null);
      // One drag from (5,5) to (30,20), whose two end points reappear in the mask string below.
      engine().gestureBuilder.touchDown(5, 5, 0, 0);
      engine().gestureBuilder.touchDragged(30, 20, 0);
      engine().gestureBuilder.touchUp(30, 20, 0, 0);
      // Clearing the selection empties the strokes, which the wait below checks before redoing.
      EngineCommands.clearSelection();
      return null;
    });
    waitFor(() -> engine().gestureBuilder.editor.canvas.strokes.size == 0);
    assertSame(photo, onEngine(() -> engine().gestureBuilder.photo));
    final AtomicReference<MaskResult> result = new AtomicReference<>();
    // The observer is added before redo, so it catches the mask produced afterwards.
    SceneLoader.masks().addObserver(result::set);
    onEngine(() -> {
      // Redo restores the cleared stroke, hence one stroke counted after the pixmap appears.
      EngineCommands.editorRedo();
      EngineCommands.fitToScreen();
      return null;
    });
    waitFor(() -> EngineCommands.observePixmap().value != null);
    assertEquals(1, (int) onEngine(() -> engine().gestureBuilder.editor.canvas.strokes.size));
    assertEquals(64, EngineCommands.observePixmap().value.getWidth());
    // The mask in the observed result is the very pixmap published by observePixmap, which is 64
    // wide like the photo.
    assertSame(EngineCommands.observePixmap().value, result.get().mask);
    assertEquals("5.0,5.0;30.0,20.0", result.get().maskString);
  }

  @Test
  public void whitePageTakesItsPageTapsAndPaths() throws Exception {
    switchTo(RenderState.RenderMode.RENDER_MODE_WHITE_PAGE);
    // The photo has the screen's size, taken from Gdx.graphics.
    final Pixmap photo = onEngine(() -> new Pixmap(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), Pixmap.Format.RGBA8888));
    onEngine(() -> {
      EngineCommands.setTexture(photo);
      EngineCommands.loadScene("page-1");
      return null;
    });
    // The page loads after the command returns, so the test waits for the shader factory to report
    // "page-1" before touching it.
    waitFor(() -> "page-1".equals(engine().shaderFactory.pageName));
    onEngine(() -> {
      // Down at (12,34), a drag to (40,34), up at (60,50).
      engine().shaderFactory.touchDown(12, 34, 0, 0);
      engine().shaderFactory.touchDragged(40, 34, 0);
      engine().shaderFactory.touchUp(60, 50, 0, 0);
      return null;
    });
    final PixelPoint tap = EngineCommands.observeProgress().value;
    assertNotNull(tap);
    // Point 1 of the path is the drag point; with a photo height h, the y of 34 becomes h - 1 -
    // 34, e.g. 445 for h = 480.
    final List<Vector2> path = EngineCommands.observeHulls().value;
    // In the photo's pixels, rows going up.
    assertEquals(new Vector2(40, photo.getHeight() - 1 - 34), path.get(1));
  }

  @Test
  public void aValidatedVerticalityHandsOnTheCameraPose() throws Exception {
    final AtomicReference<VerticalityResult> result = new AtomicReference<>();
    // A first observer with an empty body, registered before the one that records the result.
    final Registration earlier = SceneLoader.verticalities().addObserver(pose -> { });
    SceneLoader.verticalities().addObserver(result::set);
    // As on a second visit to the editor: the earlier observer leaves once the new one is in.
    earlier.remove();
    final Vector3 position = onEngine(() -> {
      // A touch-up on the camera rig's input, then refreshView, lead to the validated verticality.
      engine().cameraRig.input.touchUp(10, 10, 0, 0);
      EngineCommands.refreshView();
      // cpy takes a copy of the camera position, so later camera moves do not change the expected
      // value.
      return ContextStore.getInstance().camera.perspectiveCamera.position.cpy();
    });
    waitFor(() -> result.get() != null);
    // The pose handed to the remaining observer carries the camera position read on the loop.
    assertEquals(position, result.get().position);
  }
}
