/*
 * Finds the SceneShaderProvider among the FilterRegistry lighting listeners and asks it for
 * shaders for boxes whose userData sets a quality level. It expects different SceneShaders for low
 * and high quality, one shared GradientShader for the gradient level, and new scene shaders added
 * to the listeners. It then switches to freeze mode, sets a 32×16 pixmap as the mask, and reads
 * the engine's private maskRenderer by reflection until its texture appears.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.shaders.GradientShader;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;
import com.talrerel.osmose.visualization.gdxengine.shaders.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.shaders.SceneShader;
import com.talrerel.osmose.visualization.gdxengine.shaders.SceneShaderProvider;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShaderProviderTest extends EngineTestBase {

  /**
   * Builds a unit box with positions and normals; the provider chooses a shader from the
   * RenderSettings in userData, which holds the quality level and a GradientMode config.
   */
  private static Renderable renderable(final FilterRegistry.QualityLevel quality) {
    final ModelInstance box = new ModelInstance(new ModelBuilder().createBox(1, 1, 1, new Material(),
        VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
    final Renderable renderable = box.getRenderable(new Renderable());
    final RenderSettings settings = new RenderSettings();
    settings.quality = quality;
    settings.shaderConfig = new GradientShader.GradientMode();
    renderable.userData = settings;
    return renderable;
  }

  @Test
  public void aShaderPerQualityLevelAndTheMaskPass() throws Exception {
    onEngine(() -> {
      SceneShaderProvider provider = null;
      // If several providers are registered, the last one found is used.
      for (final LightingListener listener : FilterRegistry.getInstance().filters) {
        if (listener instanceof SceneShaderProvider) {
          provider = (SceneShaderProvider) listener;
        }
      }
      final SceneShader low = (SceneShader) provider.getShader(renderable(FilterRegistry.QualityLevel.SCENE_LOW));
      final SceneShader high = (SceneShader) provider.getShader(renderable(FilterRegistry.QualityLevel.SCENE_HIGH));
      assertNotSame(low, high);
      final GradientShader gradient = (GradientShader) provider.getShader(renderable(FilterRegistry.QualityLevel.GRADIENT_SHADER));
      // Two requests at the gradient level must return the very same instance.
      assertSame(gradient, provider.getShader(renderable(FilterRegistry.QualityLevel.GRADIENT_SHADER)));
      // new scene shaders join the lighting listeners
      assertTrue(FilterRegistry.getInstance().filters.contains(low, true));
      EngineCommands.loadTexture(null, e -> { }, RenderState.RenderMode.RENDER_MODE_FREEZE, null);
      return null;
    });
    waitFor(() -> engine().renderState.mode == RenderState.RenderMode.RENDER_MODE_FREEZE);
    // The mask is set only after waiting for freeze mode, and its pixmap is created on the engine
    // thread.
    final Pixmap photo = onEngine(() -> new Pixmap(32, 16, Pixmap.Format.RGBA8888));
    onEngine(() -> {
      EngineCommands.setMask(photo);
      return null;
    });
    // getDeclaredField finds only fields declared on the engine's own runtime class, not on its
    // superclasses.
    final Field field = engine().getClass().getDeclaredField("maskRenderer");
    field.setAccessible(true);
    final MaskRenderer mask = (MaskRenderer) field.get(engine());
    // The texture is created asynchronously, so it is polled before its width of 32 is checked.
    waitFor(() -> mask.texture != null);
    assertEquals(32, mask.texture.getWidth());
  }
}
