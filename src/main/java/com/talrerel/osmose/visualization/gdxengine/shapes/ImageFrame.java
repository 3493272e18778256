/*
 * Draws a texture at a movable position inside a thin frame and reports hits on the framed area;
 * setTexture also copies the texture size into the widget's element, and update refreshes the hit
 * bounds.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.elements.ScalableElement;

public final class ImageFrame extends Widget {

	private Texture texture;
	public final Vector2 position;
	private final Rectangle bounds;

	public ImageFrame() {

		this.position = new Vector2();
		this.bounds = new Rectangle();
	}

	@Override
	public final void draw(final SpriteBatch batch) {
		if (this.texture != null) {
			batch.draw(this.texture, this.position.x, this.position.y);
		}
	}

	@Override
	public final void drawShapes(final ShapeRenderer shapeRenderer) {
		if (this.texture != null) {
			shapeRenderer.setColor(Color.BLACK);
			// The black rectangle is 3 units larger on every side and drawn first, so the white
			// rectangle at the texture's exact bounds lands on top.
			shapeRenderer.rect(this.position.x - 3, this.position.y - 3,
					this.texture.getWidth() + 6, this.texture.getHeight() + 6);
			shapeRenderer.setColor(Color.WHITE);
			shapeRenderer.rect(this.position.x, this.position.y,
					this.texture.getWidth(), this.texture.getHeight());
		}
	}

	public final void setTexture(final Texture texture) {
		this.texture = texture;
		// A null texture leaves the element's size unchanged.
		if (texture != null) {
			((ScalableElement) this.element).height = texture.getHeight();
			((ScalableElement) this.element).width = texture.getWidth();
		}
	}

	@Override
	public final boolean hit(final Vector2 position) {
		// Uses the bounds from the last update, which include the 3-unit border; before any update
		// with a texture they are empty.
		return this.bounds.contains(position);
	}

	@Override
	public final void update() {
		if (this.texture != null) {
			this.bounds.set(this.position.x - 3, this.position.y - 3,
					this.texture.getWidth() + 6, this.texture.getHeight() + 6);
		}
	}
}
