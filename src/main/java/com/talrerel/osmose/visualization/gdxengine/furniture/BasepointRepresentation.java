/*
 * Abstract scene item marking a base point or point of interest on a piece of furniture. Ray
 * picking tests a lazily built box whose position and orientation come from the world position and
 * the root item. Each update projects the world position to screen coordinates, and the layout
 * state decides whether the screen anchor and hover position follow. Setting the state to LOCKED
 * attaches a green arrow once and freezes show and hide.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.core.model.placement.Placement;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.scenery.CupboardNiche;
import com.talrerel.osmose.visualization.gdxengine.furniture.niches.CupboardSection;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.shapes.Arrow3D;
import com.talrerel.osmose.visualization.gdxengine.shapes.Handle;
import com.talrerel.osmose.visualization.gdxengine.shapes.RenderItem;

public abstract class BasepointRepresentation extends Item
{
	/**
	 * Type codes that createRepresentation switches on to choose the handle's icon.
	 */
	public static final class BasepointType
	{
		public static final int POI = 1;
		public static final int BASEPOINT = 2;
		private static final int[] values = new int[]{ POI, BASEPOINT };

		public static int[] getTypes ()
		{
			// A copy is returned, so callers cannot change the shared array.
			return values.clone();
		}

		protected BasepointType () {}
	}

	private static final String addIconPath = EngineListener.ICON_DIRECTORY + "ic_action_add.png";
	private static final String addIconPathSecondary = EngineListener.ICON_DIRECTORY + "ic_action_add.png";

	/**
	 * Built on the first getShape call and rebuilt whenever the world position moves.
	 */
	protected BoundingBox2 cachedShape;

	protected Vector2 screenPosition = new Vector2();

	/**
	 * Handles are created on this vector, and it moves only in SPREAD or LOCKED mode, or in
	 * syncScreenPosition while it is still zero.
	 */
	protected Vector2 screenAnchor = new Vector2();

	Arrow3D highlight;
	public final Vector2 dragOffset = new Vector2();
	public final Vector2 hoverPosition = new Vector2();

	/**
	 * Holds a NodeLayoutController.LayoutMode value; setState copies the old value into
	 * previousState.
	 */
	public int state;
	public int previousState;

	public float offset;
	protected final Vector3 direction = new Vector3();
	/**
	 * Shared by every marker. For a unit direction along one axis, the dot product with this
	 * vector is 10.
	 */
	private static final Vector3 markerSize = new Vector3(10, 10, 10);
	public Furniture2 parent;
	/**
	 * Tags of the marker's definition, checked against the anchor's tags.
	 */
	public final Placement definition = new Placement();
	/**
	 * Weight of the slot; a slot above 0.001 holds its place when anchors are moved.
	 */
	public float weight;
	/**
	 * Index of the layer the marker stands for.
	 */
	public int layerIndex;

	/**
	 * Turns the local direction into scene space. Under a niche or section it uses the root item's
	 * transform; otherwise parentNode must be a Furniture2, whose rotation is used.
	 */
	public final Vector3 getScaledPosition ()
	{
		return (
			this.parentNode instanceof CupboardNiche
			|| this.parentNode instanceof CupboardSection
		) ? this.direction.cpy().mul(ComponentItems.findRoot(this).transform)
		: this.direction.cpy().mul(((Furniture2) this.parentNode).getRotation());
	}

	@Override
	public final BasepointRepresentation getSelfReference ()
	{
		return this;
	}

	@Override
	public final BoundingBox2 getShape ()
	{
		// The first call builds the box from the world position and the scaled direction.
		if (this.cachedShape == null)
		{
			this.cachedShape = new BoundingBox2(
				getWorldPosition(),
				this.getScaledPosition(),
				markerSize
			);
			this.cachedShape.setPosition(getWorldPosition());
			this.cachedShape.setOrientation(ComponentItems.findRoot(this).getOrientation());
			// Shifts the box along the direction: with direction (1,0,0) the length is 10 / 3,
			// about 3.33.
			this.cachedShape.setOffset(this.getScaledPosition().setLength(markerSize.dot(this.direction) / 3));
		}
		else
		{
			// Exact float comparison, so any movement at all triggers a rebuild.
			if (!this.cachedShape.position.cpy().equals(getWorldPosition()))
			{
				final Vector3 worldPosition = getWorldPosition();
				this.cachedShape.set(worldPosition, this.cachedShape.width, this.cachedShape.height, this.cachedShape.depth, this.cachedShape.angle, worldPosition);
				this.cachedShape.setPosition(getWorldPosition());
				this.cachedShape.setOrientation(ComponentItems.findRoot(this).getOrientation());
				this.cachedShape.setOffset(this.getScaledPosition().setLength(markerSize.dot(this.direction) / 3));
			}
		}
		return this.cachedShape;
	}

	@Override
	public final BoundingBox2 createBounds ()
	{
		// Centres the box half a marker ahead of the local position: direction (0,1,0) gives local
		// + (0,5,0).
		return new BoundingBox2(
			this.localPosition.cpy().add(this.direction.cpy().setLength(markerSize.dot(this.direction) / 2)),
			this.direction,
			markerSize
		);
	}

	@Override
	public final void updateScreenPosition (final CameraController camera)
	{
		final Vector3 newScreenPosition = camera.perspectiveCamera.project(getWorldPosition());
		// The depth from the projection is dropped; only x and y are kept.
		this.screenPosition.set(newScreenPosition.x, newScreenPosition.y);
		// In other modes the anchor and hover position stay where the layout left them.
		if(
			this.state == NodeLayoutController.LayoutMode.SPREAD
			|| this.state == NodeLayoutController.LayoutMode.LOCKED
		)
		{
			this.screenAnchor.set(newScreenPosition.x, newScreenPosition.y);
			this.hoverPosition.set(newScreenPosition.x, newScreenPosition.y);
			// Clears the offset only in SPREAD mode, and only when an attached anchor exists and
			// is not anchored. Here getAttachedElement returns null, so this takes effect only
			// where it is overridden.
			if (
				this.getAttachedElement() != null
				&& !this.getAttachedElement().isAnchored()
				&& this.state != NodeLayoutController.LayoutMode.LOCKED
			)
				this.setOffset(0);
		}
	}

	protected final void createRepresentation (final int type)
	{
		Handle handle;
		switch (type)
		{
			case BasepointType.POI:
				handle = new Handle(this.screenAnchor, addIconPath, type);
				break;
			case BasepointType.BASEPOINT:
				handle = new Handle(this.screenAnchor, addIconPathSecondary, type);
				break;
			default:
				Gdx.app.log("Basepoint", "Erreur POIRepresentation");
				handle = null;
				break;
		}
		// The handle is bound to this marker before it is attached; Handle.prepare then runs its
		// static setup.
		handle.setModel(this);
		this.attachRepresentation(handle);
		Handle.prepare();
	}

	@Override
	public final float intersect (final Ray ray)
	{
		final Vector3 position = new Vector3();
		// -1 means the ray missed the shape.
		float distance = -1;

		if (this.getShape().intersects(ray, position))
			distance = ray.origin.dst(position);

		return distance;
	}

	@Override
	public void onRender(RenderContext2 context) {}

	/**
	 * Returns null here; the method is not final, so subclasses can supply an owner.
	 */
	public PointOfInterest getOwner ()
	{
		return null;
	}

	/**
	 * @return L’ancre que ce marqueur représente ; aucune par défaut.
	 */
	/**
	 * @return L’ancre rattachée à ce marqueur.
	 */
	public final AnchorPoi getAnchor ()
	{
		// Delegates to getAttachedElement, which returns null unless overridden.
		return getAttachedElement();
	}

	/**
	 * @return Le point de base du marqueur, dans la scène.
	 */
	@Override
	public Vector3 getBasePoint ()
	{
		return getWorldPosition();
	}

	public AnchorPoi getAnchorPoi ()
	{
		return getAttachedElement();
	}

	public AnchorPoi getAttachedElement ()
	{
		return null;
	}

	@Override
	public final void reset ()
	{
		// The parent link is cleared before the base reset runs.
		this.parent = null;
		super.reset();
	}

	@Override
	public final void detachRepresentation (final RenderItem representation)
	{
		// Unlinks the handle's model and region before the base class removes it.
		if (representation instanceof Handle)
		{
			representation.setModel((Item) null);
			((Handle) representation).region = null;
		}
		super.detachRepresentation(representation);
	}

	public final Vector2 getScreenAnchor ()
	{
		return this.screenAnchor;
	}

	public final void setScreenAnchor (final Vector2 position)
	{
		// Copies the coordinates rather than keeping the caller's vector.
		this.screenAnchor.set(position);
	}

	public final Vector2 getScreenPosition ()
	{
		return this.screenPosition;
	}

	public final void syncScreenPosition (final CameraController camera)
	{
		final Vector3 newPosition = camera.perspectiveCamera.project(getWorldPosition());
		this.screenPosition.set(newPosition.x, newPosition.y);
		// Sets the anchor only while it is zero, so later calls leave it in place; an anchor
		// sitting exactly at (0,0) is overwritten on every call.
		if (this.screenAnchor.isZero())
			this.screenAnchor.set(newPosition.x, newPosition.y);
	}

	public final void setDragOffset (final Vector2 offset)
	{
		this.dragOffset.set(offset);
	}

	public final void setHoverPosition (final Vector2 position2)
	{
		this.hoverPosition.set(position2);
	}

	public final void setHoverCoordinates (final float x, final float y)
	{
		this.hoverPosition.set(x, y);
	}

	public void setOffset (final float offset)
	{
		this.offset = offset;
	}

	public final void setState (final int state)
	{
		this.previousState = this.state;
		this.state = state;
		// The arrow is built only on the first lock: green, 50 units long along the scaled
		// direction.
		if (this.state == NodeLayoutController.LayoutMode.LOCKED && this.highlight == null)
		{
			this.highlight = new Arrow3D(
				getWorldPosition(),
				getWorldPosition().cpy().add(this.getScaledPosition().setLength(50)),
				new Material(ColorAttribute.createDiffuse(Color.GREEN))
			);
			this.highlight.build();
			this.attachRepresentation(this.highlight);
		}
	}

	@Override
	public final void show ()
	{
		// A locked marker ignores show and hide, so its visibility stays as it was when locked.
		if (this.state != NodeLayoutController.LayoutMode.LOCKED)
			super.show();
	}

	@Override
	public final void hide ()
	{
		if (this.state != NodeLayoutController.LayoutMode.LOCKED)
			super.hide();
	}
}
