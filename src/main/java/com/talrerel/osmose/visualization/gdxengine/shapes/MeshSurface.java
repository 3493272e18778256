/*
 * Builds, once in its constructor, a flat strip of quads that follows a polyline at a fixed width
 * to one side of it, with positions, normals and texture coordinates. Each pair of neighbouring
 * points gives one quad, offset sideways by the segment direction crossed with world up. The
 * buffer usage and the inverted flag together pick whether the quads face up or down.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.common.gdx.material.TexturedMaterial;

/**
 * A flat strip of the given width along a polyline, textured on the back or the front side.
 */
public class MeshSurface extends Shape3D {

  public MeshSurface(final TexturedMaterial texture, final Array<Vector3> points, final float width,
      final TexturedMaterial.BufferUsage usage, final Material material, final boolean inverted) {
    // The texture material comes first and the extra material's attributes are laid over it, so an
    // attribute type both hold takes the extra one's value.
    final Material used = new Material(texture);
    if (material != null) {
      used.set(material);
    }
    final ModelBuilder builder = new ModelBuilder();
    builder.begin();
    final MeshPartBuilder part = builder.part("strip", GL20.GL_TRIANGLES,
        VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, used);
    // Exclusive-or of the two flags: FRONT usage or inversion alone turns the face down, and both
    // together cancel back to up.
    final boolean flip = (usage == TexturedMaterial.BufferUsage.FRONT) != inverted;
    final Vector3 normal = flip ? new Vector3(0, -1, 0) : new Vector3(Vector3.Y);
    // Fewer than two points give no quads and an empty model.
    for (int i = 0; i + 1 < points.size; i++) {
      final Vector3 p0 = points.get(i), p1 = points.get(i + 1);
      final Vector3 side = p1.cpy().sub(p0).crs(Vector3.Y).nor().scl(width);
      final Vector3 a = p0.cpy(), b = p1.cpy(), c = p1.cpy().add(side), d = p0.cpy().add(side);
      if (flip) {
        part.rect(d, c, b, a, normal);
      } else {
        part.rect(a, b, c, d, normal);
      }
    }
    model = builder.end();
    renderItem = new ModelItem(model);
  }
}
