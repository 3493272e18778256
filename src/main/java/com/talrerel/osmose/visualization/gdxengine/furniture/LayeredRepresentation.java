package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Furniture having a hierarchy, which is given by a depth indicator.
 */
public class LayeredRepresentation extends Furniture2
{
	/**
	 * Depth of a Layer.
	 */
	public int depth;
	/** Largest size the representation may take; set from its metadata. */
	public final Vector3 maxSize = new Vector3();
	/** Slot name and furniture id of the parent the accessory anchors to. */
	public String anchorType;
	public long anchorFurnitureId = -1L;
	/** Name of the part the layer draws, and its index among the layers. */
	public String partName;
	public int layerIndex;

	/**
	 * Instantiate a new LayeredRepresentation with an Item and an ID.
	 */
	public LayeredRepresentation (final Item item, final long furnitureId, final String name, final long id)
	{
		// The item is passed on to the superclass; id and name are set only afterwards.
		super(item, furnitureId);
		this.id = id;
		this.name = name;
	}

	/**
	 * Instantiate a new LayeredRepresentation with a FurnitureSource and an ID.
	 */
	public LayeredRepresentation (final FurnitureSource source, final long furnitureId, final String name, final long id)
	{
		super(source, furnitureId);
		this.id = id;
		this.name = name;
	}

	private LayeredRepresentation (String key, long furnitureId)
	{
		super(key, furnitureId);
	}
	private LayeredRepresentation (String key, String name, long furnitureId)
	{
		this(key, furnitureId);
		this.name = name;
	}
	public LayeredRepresentation(String key, String name, long furnitureId, long id) {
		this(key, name, furnitureId);
		this.id = id;

	}

	@Override
	public final boolean isPickable ()
	{
		return true;
	}

	@Override
	public final Vector3 getMaxSize () {
		return maxSize;
	}

	@Override
	public final LayeredRepresentation getParentFurniture() {
		// This representation is always its own parent furniture, so lookups for the parent stop
		// here.
		return this;
	}

	@Override
	public final void reset ()
	{
		super.reset();
	}

	/**
	 * Translates by the opposite of the computed offset.
	 */
	@Override
	public final Vector3 getOffset (final Model3D.Orientation orientation)
	{
		// Each call also moves this representation by the negated offset, so two calls shift it
		// twice. The copy keeps the returned offset un-negated.
		final Vector3 offset = super.getOffset(orientation);
		this.translate(offset.cpy().scl(-1f),true);
		return offset;
	}

	/**
	 * Updates the Depth index.
	 */
	public final void updateDepth ()
	{
		// The depth is 0 with no parent and 1 under a non-pickable parent. Under a pickable parent
		// it is the parent's depth plus one, e.g. 2 under 1. A pickable parent is cast, so it must
		// be a LayeredRepresentation.
		if (parentNode != null)
		{
			if ( parentNode.isPickable())
				this.depth = ((LayeredRepresentation) parentNode).depth + 1;
			else
				this.depth = 1;
		}
		else
			this.depth = 0;
	}

	public boolean visible2;

	public BoundingBox bounds2;

	/**
	 * Name of the furniture.
	 */
	public String name;

	/**
	 * ID of the furniture.
	 */
	public long id;
}
