/*
 * Draws a marker for a BasepointRepresentation: a leader line from the model's screen position to
 * its hover point with a short horizontal tail, a round icon past the tail, and a small circle at
 * the screen position when the two differ. setModel stores the model and the first points. update
 * recomputes points, circle positions, icon texture and colors, and draw and drawShapes render
 * that state, so both must run before drawing. Colors invert when SELECTED, opacity follows
 * model.offset, and release disposes the three textures.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.layout.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;

public final class Handle extends Widget {

	private static final Color BLACK_COLOR = Color.BLACK;
	private static final Color WHITE_COLOR = Color.WHITE;
	private static final Color GREEN_COLOR = new Color(0.156f, 0.403f,
			0.188f, 1.0f);
	private static final String poicIconPath = EngineListener.ICON_DIRECTORY
			+ "ic_poic.png";
	private static final String themesIconPath = EngineListener.ICON_DIRECTORY
			+ "ic_themes.png";

	private final Texture texture;
	private final Texture poicTexture;
	private final Texture themesTexture;
	/**
	 * Six floats: screen position x,y, then the hover (or anchor) point x,y, then the tail end
	 * x,y.
	 */
	private float[] points;
	public TextureRegion region;
	private final Circle outerCircle;
	private final Circle innerCircle;
	private final Vector2 position;
	private final int kind;
	/**
	 * Signed horizontal tail length from the last computePoints call, never larger than gap in
	 * size.
	 */
	private float offset;
	private Color borderColor;
	private Color fillColor;
	private BasepointRepresentation model;
	private float alpha;

	public Handle(final Vector2 center, final String texturePath, int kind) {
		this.kind = kind;
		// Kind 1 is black on white and kind 2 green on white; any other kind leaves both colors
		// null.
		switch (kind) {
		case 1:
			this.borderColor = BLACK_COLOR;
			this.fillColor = WHITE_COLOR;
			break;
		case 2:
			this.borderColor = GREEN_COLOR;
			this.fillColor = WHITE_COLOR;
			break;
		}
		this.texture = new Texture(texturePath);
		this.poicTexture = new Texture(poicIconPath);
		this.themesTexture = new Texture(themesIconPath);
		// Once assets have been disposed, the region starts empty instead of bound to the texture.
		if (AssetDisposer.disposed) {
			this.region = new TextureRegion();
		} else {
			this.region = new TextureRegion(this.texture);
		}
		// outerCircle, radius unit + 5, is both the hit area and the icon center; innerCircle
		// follows the screen position.
		this.outerCircle = new Circle(center, NodeLayoutController.unit + 5);
		this.innerCircle = new Circle(center, NodeLayoutController.padding);
		this.position = new Vector2();
	}

	@Override
	public final void setModel(final Item model) {
		super.setModel(model);
		this.model = (BasepointRepresentation) model;
		if (this.model != null) {
			this.alpha = this.model.offset;
			// The first points use the screen anchor; update later uses hoverPosition.
			this.points = this.computePoints(this.model.getScreenPosition()
					.cpy(), this.model.getScreenAnchor().cpy());
		}
	}

	/**
	 * offset is source.x − image.x, negated and clamped to ±gap, so the tail points away from the
	 * source. With gap 10, a difference of 60 gives -10, 5 gives -5, and -30 gives 10; equal
	 * points give a zero-length tail.
	 */
	private float[] computePoints(final Vector2 source, final Vector2 image) {
		this.offset = source.cpy().sub(image).dot(Vector2.X);
		if (this.offset >= NodeLayoutController.gap) {
			this.offset = -NodeLayoutController.gap;
		} else if (this.offset <= -NodeLayoutController.gap) {
			this.offset = NodeLayoutController.gap;
		} else {
			this.offset *= -1f;
		}
		if (image.equals(source)) {
			return new float[] { source.x, source.y, image.x, image.y, image.x,
					image.y };
		} else {
			return new float[] { source.x, source.y, image.x, image.y,
					image.x + this.offset, image.y };
		}
	}

	public static void prepare() {
	}

	@Override
	public final void update() {
		super.update();
		if (this.model != null) {
			this.alpha = this.model.offset;
			this.points = this
					.computePoints(this.model.getScreenPosition().cpy(),
							this.model.hoverPosition.cpy());
			// The icon circle sits at the hover point, moved 1.5 times the tail offset unless the
			// screen and hover positions are equal; an offset of -10 puts it 15 to the left.
			this.outerCircle
					.setPosition(
							this.model.hoverPosition.cpy().x
									+ (this.model
											.getScreenPosition()
											.equals(this.model.hoverPosition) ? 0
											: this.offset * 1.5f),
							this.model.hoverPosition.y);
			if (this.model.getAttachedElement() != null) {
				// Attached element kinds 1, 2 and 3 pick the base, poic or themes texture; other
				// kinds keep the current one.
				switch (this.model.getAttachedElement().kind) {
				case 1:
					this.region.setRegion(this.texture);
					break;
				case 2: {
					this.region.setRegion(this.poicTexture);
					break;
				}
				case 3: {
					this.region.setRegion(this.themesTexture);
					break;
				}
				}
			}
			if (this.model.state == NodeLayoutController.LayoutMode.SELECTED) {
				// Selected icons are drawn rotated 45° about their lower-left corner, so that
				// corner goes diameter·√2/2 below the circle center to center the diamond;
				// diameter 20 puts it about 14.14 below.
				this.position
						.set(this.outerCircle.x,
								this.outerCircle.y
										- (float) Math
												.sqrt((NodeLayoutController.diameter * NodeLayoutController.diameter)
														+ (NodeLayoutController.diameter * NodeLayoutController.diameter)) / 2);
				switch (this.kind) {
				case 1:
					this.fillColor = BLACK_COLOR;
					this.borderColor = WHITE_COLOR;
					break;
				case 2:
					this.fillColor = GREEN_COLOR;
					this.borderColor = WHITE_COLOR;
					break;
				}
			} else {
				// Unselected icons are centered by moving the lower-left corner half a diameter
				// left and down.
				this.position.set(this.outerCircle.x
						- NodeLayoutController.diameter / 2,
						this.outerCircle.y - NodeLayoutController.diameter / 2);
				switch (this.kind) {
				case 1:
					this.fillColor = WHITE_COLOR;
					this.borderColor = BLACK_COLOR;
					break;
				case 2:
					this.fillColor = WHITE_COLOR;
					this.borderColor = GREEN_COLOR;
					break;
				}
			}
			this.innerCircle.setPosition(this.model.getScreenPosition().cpy());
		}
	}

	@Override
	public final void draw(final SpriteBatch batch) {
		// The icon is tinted with the fill color and model alpha, and the batch color is reset to
		// opaque white afterwards so later draws are untinted.
		batch.setColor(this.fillColor.r, this.fillColor.g, this.fillColor.b,
				this.alpha);
		batch.draw(this.region, this.position.x, this.position.y, 0f, 0f,
				NodeLayoutController.diameter, NodeLayoutController.diameter,
				1f, 1f,
				this.model.state == NodeLayoutController.LayoutMode.SELECTED ? 45f
						: 0f);
		batch.setColor(1, 1, 1, 1);
	}

	@Override
	public final void drawShapes(final ShapeRenderer shapeRenderer) {
		// Fill-colored shapes sized by offset, unit and spacing go first, then border-colored
		// shapes sized by inset, radius and padding are drawn over them; points stays null until
		// setModel gets a non-null model.
		if (this.points != null) {
			shapeRenderer.setColor(this.fillColor.r, this.fillColor.g,
					this.fillColor.b, this.alpha);
			shapeRenderer.circle(this.points[2], this.points[3],
					NodeLayoutController.offset / 2);
			shapeRenderer.setColor(this.fillColor.r, this.fillColor.g,
					this.fillColor.b, this.alpha);
			shapeRenderer.rectLine(this.points[2], this.points[3],
					this.points[4], this.points[5],
					NodeLayoutController.offset);
			shapeRenderer.setColor(this.fillColor.r, this.fillColor.g,
					this.fillColor.b, this.alpha);
			shapeRenderer.rectLine(this.points[0], this.points[1],
					this.points[2], this.points[3],
					NodeLayoutController.offset);
			shapeRenderer.setColor(this.fillColor.r, this.fillColor.g,
					this.fillColor.b, this.alpha);
			shapeRenderer.circle(this.outerCircle.x, this.outerCircle.y,
					NodeLayoutController.unit);
			// The screen-position circle shows only when the hover and screen positions differ by
			// more than 1 on some axis.
			if (!this.model.hoverPosition.epsilonEquals(
					this.model.getScreenPosition(), 1)) {
				shapeRenderer.setColor(this.fillColor.r, this.fillColor.g,
						this.fillColor.b, this.alpha);
				shapeRenderer.circle(this.innerCircle.x, this.innerCircle.y,
						NodeLayoutController.spacing);
			}
			shapeRenderer.setColor(this.borderColor.r, this.borderColor.g,
					this.borderColor.b, this.alpha);
			shapeRenderer.circle(this.points[2], this.points[3],
					NodeLayoutController.inset / 2);
			shapeRenderer.setColor(this.borderColor.r, this.borderColor.g,
					this.borderColor.b, this.alpha);
			shapeRenderer.rectLine(this.points[2], this.points[3],
					this.points[4], this.points[5], NodeLayoutController.inset);
			shapeRenderer.setColor(this.borderColor.r, this.borderColor.g,
					this.borderColor.b, this.alpha);
			shapeRenderer.rectLine(this.points[0], this.points[1],
					this.points[2], this.points[3], NodeLayoutController.inset);
			shapeRenderer.setColor(this.borderColor.r, this.borderColor.g,
					this.borderColor.b, this.alpha);
			shapeRenderer.circle(this.outerCircle.x, this.outerCircle.y,
					NodeLayoutController.radius);
			if (!this.model.hoverPosition.epsilonEquals(
					this.model.getScreenPosition(), 1)) {
				shapeRenderer.setColor(this.borderColor.r, this.borderColor.g,
						this.borderColor.b, this.alpha);
				shapeRenderer.circle(this.innerCircle.x, this.innerCircle.y,
						NodeLayoutController.padding);
			}
		}
	}

	@Override
	public final boolean hit(final Vector2 point) {
		// A handle with alpha at or below 0.001 ignores hits; otherwise a hit is any point inside
		// the outer circle.
		return this.alpha > 0.001f && this.outerCircle.contains(point);
	}

	@Override
	public final void release() {
		this.texture.dispose();
		this.poicTexture.dispose();
		this.themesTexture.dispose();
	}
}
