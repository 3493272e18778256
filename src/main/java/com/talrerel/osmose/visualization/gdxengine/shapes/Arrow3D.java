/*
 * Builds a 3D arrow model between two points with one material and wraps it as the shape's render
 * item.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.errors.GraphicsException;

public final class Arrow3D extends Shape3D {

	private final Vector3 start;
	private final Vector3 end;
	private Material material;

	public Arrow3D(final Vector3 start, final Vector3 end,
			final Material material) {
		this.start = start;
		this.end = end;
		this.material = material;
	}

	/**
	 * Throws GraphicsException without a material; otherwise each call makes a new model with cap
	 * length 0.2 of the arrow, stem thickness 0.5, 20 divisions and primitive type 4
	 * (GL_TRIANGLES).
	 */
	public final void build() {
		if (material == null) {
			throw new GraphicsException("Arrow3D material missing");
		}
		// 11: position, color and normal vertex attributes
		model = new ModelBuilder().createArrow(start.x, start.y, start.z, end.x,
				end.y, end.z, (float) 0.2, 0.5f, 20, 4, material, 11L);
		renderItem = new ModelItem(model);
	}
}
