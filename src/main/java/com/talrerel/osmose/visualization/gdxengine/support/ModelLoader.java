package com.talrerel.osmose.visualization.gdxengine.support;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelCache;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.talrerel.osmose.visualization.gdxengine.shaders.SceneShaderProvider;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shapes.ScreenshotTask;

/**
 * Scene render resources (batch, shader, cache, lights) and the screenshot waiting for the end of
 * the frame: once every component has rendered, a pending screenshot task runs once.
 */
public final class ModelLoader implements ViewListener {
  public ModelBatch modelBatch;
  public Shader shader;
  public ModelCache cache;
  public Environment lights;
  public ScreenshotTask screenshotTask;
  public boolean screenshotPending;
  /** Set while the layout's debug overlay (LOCKED labels) is drawn. */
  public boolean debugRendering;

  public void startDebugRendering() {
    debugRendering = true;
  }

  public void stopDebugRendering() {
    debugRendering = false;
  }

  /**
   * Makes the model batch with the scene shader provider, which gets the lighting commands through
   * the filter registry, and hands the batch to the registry's scene pass.
   */
  @Override
  public void create() {
    final FilterRegistry registry = FilterRegistry.getInstance();
    modelBatch = new ModelBatch(new SceneShaderProvider(registry.filters));
    registry.batch = modelBatch;
  }

  @Override
  public void onAfterRender() {
    if (screenshotPending && screenshotTask != null) {
      screenshotPending = false;
      final ScreenshotTask task = screenshotTask;
      screenshotTask = null;
      task.run();
    }
  }
}
