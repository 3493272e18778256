package com.talrerel.osmose.visualization.gdxengine.support;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelCache;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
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
