/*
 * Draws a magenta outline of a rectangle on each render call while the shared renderer's debug
 * rendering flag is on. create must run first to make the shape renderer; until then render draws
 * nothing. render reads the flag afresh every time and keeps it in active, so other code can tell
 * whether the outline was shown.
 */
package com.talrerel.osmose.visualization.gdxengine.tools.measure;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.input.NoopInputProcessor;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.talrerel.osmose.visualization.gdxengine.support.ModelLoader;

/**
 * Debug overlay of the label layout: while the renderer's debug rendering is on, the layout
 * viewport is outlined on screen.
 */
public class MeasureOverlay implements ViewListener {
  private final ModelLoader renderer;
  private final OrthographicCamera camera;
  /**
   * Held by reference, so changes the owner makes to it move the outline at the next render.
   */
  public final Rectangle bounds;
  private final NoopInputProcessor debug;
  public ShapeRenderer shapeRenderer;
  public BitmapFont font;
  public Array<String> labels = new Array<>();
  public boolean active;

  public MeasureOverlay(final InputMultiplexer inputs, final ModelLoader renderer, final OrthographicCamera camera,
      final Rectangle bounds, final NoopInputProcessor debug) {
    this.renderer = renderer;
    this.camera = camera;
    this.bounds = bounds;
    this.debug = debug;
  }

  @Override
  public void create() {
    shapeRenderer = new ShapeRenderer();
    font = new BitmapFont();
  }

  @Override
  public void render() {
    active = renderer != null && renderer.debugRendering;
    if (!active || shapeRenderer == null || bounds == null) {
      return;
    }
    // The camera's combined matrix maps the rectangle to the screen, so bounds is in that camera's
    // units.
    shapeRenderer.setProjectionMatrix(camera.combined);
    shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
    shapeRenderer.setColor(Color.MAGENTA);
    shapeRenderer.rect(bounds.x, bounds.y, bounds.width, bounds.height);
    shapeRenderer.end();
  }
}
