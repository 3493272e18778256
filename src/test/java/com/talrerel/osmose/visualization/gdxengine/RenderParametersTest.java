/*
 * Registers a recording lighting listener and then issues a batch of EngineCommands that switch to
 * freeze mode and set lighting, camera and quality values, plus SceneLoader antialiasing. After
 * waiting for the engine to become interactive, it checks where each value lands. As asserted,
 * setZoom ends in luminosity, setPosition in the light direction, setSelectionMode in the registry
 * quality, setLevelOfDetail in SceneEngine.defaultRenderMode, setScale in the camera input
 * intensity and setOpacity in savedZoom.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RenderParametersTest extends EngineTestBase {

  /** Lighting values as the scene shaders receive them. */
  private static final class Lighting implements LightingListener {
    /**
     * These fields are volatile because the engine thread writes them and the test thread reads
     * them.
     */
    volatile float contrast, luminosity;
    volatile Vector3 direction;

    @Override
    public void setLightDirection(final Vector3 direction) {
      this.direction = direction;
    }

    @Override
    public void setContrast(final float level) {
      contrast = level;
    }

    @Override
    public void setLuminosity(final float level) {
      luminosity = level;
    }
  }

  @Test
  public void switchesModeAndSetsParameters() throws Exception {
    final Lighting lighting = new Lighting();
    onEngine(() -> {
      // The listener is registered before the commands run so that it receives them.
      FilterRegistry.getInstance().filters.add(lighting);
      EngineCommands.loadTexture(null, e -> { }, RenderState.RenderMode.RENDER_MODE_FREEZE, null);
      EngineCommands.setContrast(1.3f);
      EngineCommands.setZoom(0.2f);
      EngineCommands.setPosition(new Vector3(0, -1, 0));
      EngineCommands.setSelectionMode(1);
      EngineCommands.setLevelOfDetail(2);
      EngineCommands.setScale(null, 0.7f);
      EngineCommands.setOpacity(null, 12f);
      EngineCommands.setVisible(null, true);
      EngineCommands.setTransparency(null, true);
      SceneLoader.setAntialiasing(true);
      return null;
    });
    // The engine is polled until it is interactive before any assertion reads its state.
    waitFor(() -> engine().interactive);
    assertEquals(RenderState.RenderMode.RENDER_MODE_FREEZE, engine().renderState.mode);
    assertEquals(1.3f, lighting.contrast, 0f);
    assertEquals(0.2f, lighting.luminosity, 0f);
    assertEquals(new Vector3(0, -1, 0), lighting.direction);
    assertEquals(1, FilterRegistry.getInstance().quality);
    assertEquals(2, SceneEngine.defaultRenderMode);
    assertEquals(0.7f, engine().cameraInput.intensity, 0f);
    assertEquals(12f, engine().savedZoom, 0f);
    // Antialiasing is checked only once the overlay renderer exists, so both conditions are polled
    // together.
    waitFor(() -> engine().overlayRenderer != null && engine().overlayRenderer.antialiasing);
  }
}
