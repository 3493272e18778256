package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.elements.ScalableElement;

/**
 * A 2D piece drawn over the scene in screen pixels.
 */
public abstract class Widget extends RenderItem {
  /** The screen size of the widget. */
  public Object element = new ScalableElement();

  public void update() {}

  public abstract void draw(SpriteBatch batch);

  public abstract void drawShapes(ShapeRenderer shapeRenderer);

  public abstract boolean hit(Vector2 point);
}
