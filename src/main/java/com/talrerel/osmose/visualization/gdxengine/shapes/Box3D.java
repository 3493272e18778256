/*
 * Builds a textured box mesh from eight corners. The corners come from a BoundingBox2 when one is
 * set, and otherwise from a unit cube scaled by size and moved by center. Each pair of opposite
 * faces shares one normal computed from face midpoints. addFace emits each face as a quad with its
 * own vertices, so edges stay sharp, and the result becomes the model and its ModelItem.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.errors.GraphicsException;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

public final class Box3D extends Shape3D {

	private BoundingBox2 sourceBox;
	/*
	 * Used only when the sourceBox variable is unset.
	 */
	private Vector3 size = new Vector3();
	private Vector3 center = new Vector3();
	private Material material;

	public Box3D(final Vector3 size, final Material material) {

		this.size = size;
		this.material = material;
	}

	public final void build() {
		if (this.material == null) {
			throw new GraphicsException("Box3D material missing");
		}
		ModelBuilder modelBuilder = new ModelBuilder();
		MeshBuilder meshBuilder = new MeshBuilder();

		modelBuilder.begin();

		// Vertex layout is position, normal, tangent, binormal and one UV set, the same float
		// order addFace passes; 4 is GL_TRIANGLES.
		meshBuilder.begin(new VertexAttributes(VertexAttribute.Position(),
				VertexAttribute.Normal(), VertexAttribute.Tangent(),
				VertexAttribute.Binormal(), VertexAttribute.TexCoords(0)), 4);
		meshBuilder.part("box3D", 4);

		final float XSIZE = this.size.x, YSIZE = this.size.y, ZSIZE = this.size.z;
		final Vector3 bottomLeftBack = new Vector3(), topLeftBack = new Vector3();
		final Vector3 bottomRightBack = new Vector3(), topRightBack = new Vector3();
		final Vector3 bottomLeftFront = new Vector3(), topLeftFront = new Vector3();
		final Vector3 bottomRightFront = new Vector3(),
				topRightFront = new Vector3();

		// Unit-cube corners at ±0.5 are scaled, then shifted by center: size (2,4,6) at the origin
		// gives bottomLeftBack (-1,-2,-3).
		if (this.sourceBox == null) {
			Matrix4 transform = new Matrix4();
			transform.setToScaling(XSIZE, YSIZE, ZSIZE);
			bottomLeftBack.set(-0.5f, -0.5f, -0.5f).mul(transform)
					.add(this.center);
			topLeftBack.set(-0.5f, 0.5f, -0.5f).mul(transform).add(this.center);
			bottomRightBack.set(0.5f, -0.5f, -0.5f).mul(transform)
					.add(this.center);
			topRightBack.set(0.5f, 0.5f, -0.5f).mul(transform).add(this.center);
			bottomLeftFront.set(-0.5f, -0.5f, 0.5f).mul(transform)
					.add(this.center);
			topLeftFront.set(-0.5f, 0.5f, 0.5f).mul(transform).add(this.center);
			bottomRightFront.set(0.5f, -0.5f, 0.5f).mul(transform)
					.add(this.center);
			topRightFront.set(0.5f, 0.5f, 0.5f).mul(transform).add(this.center);
		} else {
			this.sourceBox.getBackLeftBottom(bottomLeftBack);
			this.sourceBox.getFrontLeftBottom(bottomLeftFront);
			this.sourceBox.getFrontLeftTop(topLeftFront);
			this.sourceBox.getBackLeftTop(topLeftBack);
			this.sourceBox.getBackRightBottom(bottomRightBack);
			this.sourceBox.getBackRightTop(topRightBack);
			this.sourceBox.getFrontRightBottom(bottomRightFront);
			this.sourceBox.getFrontRightTop(topRightFront);
		}
		Vector3 tmp_1 = new Vector3();
		Vector3 tmp_2 = new Vector3();

		// Back-face midpoint minus front-face midpoint, normalized, points toward the back;
		// scl(-1) flips it in place for the front face, which is harmless since normal is
		// reassigned next.
		Vector3 normal = tmp_1.set(bottomLeftBack).lerp(topRightBack, 0.5f)
				.sub(tmp_2.set(bottomLeftFront).lerp(topRightFront, 0.5f)).nor();
		addFace(meshBuilder, bottomLeftBack, topLeftBack, topRightBack,
				bottomRightBack, normal);
		addFace(meshBuilder, topLeftFront, bottomLeftFront, bottomRightFront,
				topRightFront, normal.scl(-1.0f));

		// Bottom midpoint minus top midpoint gives the normal for the bottom face, flipped for the
		// top.
		normal = tmp_1.set(bottomLeftBack).lerp(bottomRightFront, 0.5f)
				.sub(tmp_2.set(topLeftBack).lerp(topRightFront, 0.5f)).nor();
		addFace(meshBuilder, bottomLeftFront, bottomLeftBack, bottomRightBack,
				bottomRightFront, normal);
		addFace(meshBuilder, topLeftBack, topLeftFront, topRightFront,
				topRightBack, normal.scl(-1.0f));

		// Left midpoint minus right midpoint gives the normal for the left face, flipped for the
		// right.
		normal = tmp_1.set(bottomLeftBack).lerp(topLeftFront, 0.5f)
				.sub(tmp_2.set(bottomRightBack).lerp(topRightFront, 0.5f))
				.nor();
		addFace(meshBuilder, bottomLeftFront, topLeftFront, topLeftBack,
				bottomLeftBack, normal);
		addFace(meshBuilder, bottomRightBack, topRightBack, topRightFront,
				bottomRightFront, normal.scl(-1.0f));

		// One mesh holding all six faces becomes a single part with the box material.
		modelBuilder.part("box3d", meshBuilder.end(), 4, this.material);
		this.model = modelBuilder.end();
		this.renderItem = new ModelItem(this.model);
	}

	/**
	 * Corners come in order 00, 10, 11, 01 and get UVs (0,0), (0,1), (1,1), (1,0).
	 */
	private static void addFace(final MeshPartBuilder builder, Vector3 corner00,
			Vector3 corner10, Vector3 corner11, Vector3 corner01,
			final Vector3 normal) {
		float w = corner10.cpy().sub(corner00).len();
		// uc is the ratio of the 00→01 length to the 00→10 length, and the range keeps the shorter
		// side at 1: lengths 2 and 4 give range (2, 1), while lengths 4 and 2 give uc 0.5, so the
		// range is (1, 2).
		float uc = corner01.cpy().sub(corner00).len() / w;
		float h;
		if (uc > 1f) {
			h = 1f;
		} else {
			h = 1f / uc;
			uc = 1f;
		}
		builder.setUVRange(0f, 0f, uc, h);
		// Tangent follows the 00→01 edge and binormal is normal × tangent, both unit length.
		Vector3 tangent = corner01.cpy().sub(corner00).nor();
		Vector3 binormal = normal.cpy().crs(tangent).nor();
		short c00 = builder.vertex(corner00.x, corner00.y, corner00.z, normal.x,
				normal.y, normal.z, tangent.x, tangent.y, tangent.z,
				binormal.x, binormal.y, binormal.z, 0f, 0f);
		short c10 = builder.vertex(corner10.x, corner10.y, corner10.z, normal.x,
				normal.y, normal.z, tangent.x, tangent.y, tangent.z,
				binormal.x, binormal.y, binormal.z, 0f, 1f);
		short c11 = builder.vertex(corner11.x, corner11.y, corner11.z, normal.x,
				normal.y, normal.z, tangent.x, tangent.y, tangent.z,
				binormal.x, binormal.y, binormal.z, 1f, 1f);
		short c01 = builder.vertex(corner01.x, corner01.y, corner01.z, normal.x,
				normal.y, normal.z, tangent.x, tangent.y, tangent.z,
				binormal.x, binormal.y, binormal.z, 1f, 0f);
		// The four indices become two triangles, and this corner order sets their winding.
		builder.rect(c10, c11, c01, c00);
	}
}
