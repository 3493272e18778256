/*
 * Builds one textured, alpha-blended square centred on a position and facing along an up vector,
 * with the texture repeated once per 100 units. The fields hold the current shape; build disposes
 * any earlier model and makes a new one from them. update sets every field from new values and an
 * orientation, then calls build. When augment is set, the side is twice size.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * A square of repeated grid texture, facing up (floor) or out of the wall. Augmented, it spans
 * twice the size.
 */
public class TexturedGrid extends Shape3D {
  /** Length of one texture repeat. */
  private static final float CELL = 100f;

  public final Vector3 up = new Vector3();
  public final Vector3 position = new Vector3();
  public final Texture texture;
  public float size;
  public boolean augment;

  public TexturedGrid(final Vector3 up, final Texture texture, final Vector3 position, final float size, final boolean augment) {
    this.up.set(up);
    this.texture = texture;
    this.position.set(position);
    this.size = size;
    this.augment = augment;
  }

  public void build() {
    if (model != null) {
      model.dispose();
    }
    // Half the side: size 300 gives 150, or 300 when augmented.
    final float half = (augment ? size * 2 : size) / 2f;
    // Two in-plane axes: u is up crossed with Z, or X when up lies along Z and that cross product
    // would be zero; v completes the frame. For up = Y, u = Y×Z = X and v = Y×X = -Z.
    final Vector3 u = up.isCollinear(Vector3.Z) ? new Vector3(Vector3.X) : up.cpy().crs(Vector3.Z).nor();
    final Vector3 v = up.cpy().crs(u).nor();
    final Material material = new Material(TextureAttribute.createDiffuse(texture), new BlendingAttribute());
    final ModelBuilder builder = new ModelBuilder();
    builder.begin();
    final MeshPartBuilder part = builder.part("grid", GL20.GL_TRIANGLES,
        VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, material);
    // Texture coordinates run past 1 so the texture repeats; a side of 300 spans 0 to 3 on each
    // axis.
    part.setUVRange(0, 0, half * 2 / CELL, half * 2 / CELL);
    // Corners go round the square from (-half, -half) in the u/v frame, in the order rect expects.
    final Vector3 a = position.cpy().mulAdd(u, -half).mulAdd(v, -half), b = position.cpy().mulAdd(u, half).mulAdd(v, -half);
    final Vector3 c = position.cpy().mulAdd(u, half).mulAdd(v, half), d = position.cpy().mulAdd(u, -half).mulAdd(v, half);
    part.rect(a, b, c, d, up);
    model = builder.end();
    renderItem = new ModelItem(model);
    dirty = true;
  }

  /** Rebuilds the grid at the new size and place, facing the orientation's plane. */
  public void update(final float size, final Vector3 position, final boolean augment, final Model3D.Orientation orientation) {
    this.size = size;
    this.position.set(position);
    this.augment = augment;
    // Wall grids face along Z; every other orientation faces along Y.
    this.up.set(orientation == Model3D.Orientation.wall ? Vector3.Z : Vector3.Y);
    build();
  }
}
