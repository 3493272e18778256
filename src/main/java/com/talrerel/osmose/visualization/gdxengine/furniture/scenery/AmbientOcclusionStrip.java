/*
 * Builds an ambient-occlusion strip from textured mesh surfaces that share one texture and one
 * material. A back surface is always made from the given vertices. A front surface is made only
 * when a second vertex set is given, after that set is raised by the strip height plus an optional
 * offset. Finally the whole item is shifted half its width along x and down half its height.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.scenery;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.common.gdx.geometry.GeometryUtils;
import com.talrerel.common.gdx.material.TexturedMaterial;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ItemComponent;
import com.talrerel.osmose.visualization.gdxengine.shapes.MeshSurface;

public final class AmbientOcclusionStrip extends Item implements ItemComponent {

  private final TexturedMaterial aoTexture;
  private final Array<Vector3> vertices;
  private final Material material;
  private Array<Vector3> transformedVertices;
  private final float width;
  private final float height;
  private final boolean inverted;

  public AmbientOcclusionStrip(
      float width,
      float height,
      Array<Vector3> vertices,
      Array<Vector3> transformedVertices,
      Material material,
      Vector3 offset) {
    super();
    this.width = width;
    this.height = height;
    this.inverted = false;
    // A null offset means no extra shift.
    offset = offset != null ? offset : new Vector3();
    aoTexture = new TexturedMaterial(new Texture("3d/profiles/materials/ao_uv.jpg"));
    this.vertices = vertices;

    // The quaternion is the identity, so only a translation is applied. For height 100 and offset
    // (0, 0, 5), each vertex moves by (0, 100, 5). Without this vertex set no front surface is
    // built.
    if (transformedVertices != null) {
      this.transformedVertices =
          GeometryUtils.transform(
              transformedVertices,
              new Quaternion(),
              Vector3.Y.cpy().scl(this.height).add(offset));
    }
    this.material = material;

    final MeshSurface backSurface =
        new MeshSurface(
            aoTexture,
            this.vertices,
            width,
            TexturedMaterial.BufferUsage.BACK,
            this.material,
            inverted);
    this.addRenderItem(backSurface);
    backSurface.setOwner(this);

    if (this.transformedVertices != null) {
      final MeshSurface frontSurface =
          new MeshSurface(
              aoTexture,
              this.transformedVertices,
              width,
              TexturedMaterial.BufferUsage.FRONT,
              this.material,
              inverted);
      this.addRenderItem(frontSurface);
      frontSurface.setOwner(this);
    }

    // For width 600 and height 100, the translation is (300, -50, 0).
    this.setTranslation(new Vector3(width / 2f, -this.height / 2, 0), false);
    this.updateTransform();
  }
}
