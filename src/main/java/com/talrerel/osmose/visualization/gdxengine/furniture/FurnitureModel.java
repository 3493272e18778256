/*
 * Wraps a furniture's source as a drawable item, either by looking its key up in two asset stores
 * or by taking a source that is already loaded. When the source has data, the constructor builds
 * one Shape3D from it and registers it as a render item. Bounds come from scanning the vertex
 * positions of every mesh of the source. isLoaded only reports whether a source was found, and
 * setVisible maps onto show and hide.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.graphics.assets.manager.AssetStore;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.osmose.visualization.gdxengine.layout.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ItemComponent;
import com.talrerel.osmose.visualization.gdxengine.shapes.ModelItem;
import com.talrerel.osmose.visualization.gdxengine.shapes.Shape3D;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

/**
 * The renderable model of a furniture, from its loaded source (or an asset key still to load).
 * Its bounds are those of the source's vertices.
 */
public class FurnitureModel extends Item implements ItemComponent, Adjustable {
  public final String assetKey;
  public final FurnitureSource source;
  public boolean highlighted;

  /** The model of a file the asset stores have loaded (the absolute paths' store first). */
  public FurnitureModel(final String assetKey) {
    this.assetKey = assetKey;
    // The secondary store is asked first. If neither store has the key loaded, source stays null,
    // so nothing is drawn and isLoaded is false, while name still takes the key.
    this.source = loaded(AssetDisposer.secondaryAssets, assetKey) ? AssetDisposer.secondaryAssets.get(assetKey, FurnitureSource.class)
        : loaded(AssetDisposer.primaryAssets, assetKey) ? AssetDisposer.primaryAssets.get(assetKey, FurnitureSource.class) : null;
    this.name = assetKey;
    drawSource();
  }

  public FurnitureModel(final FurnitureSource source) {
    this.assetKey = null;
    this.source = source;
    // The name is the data's id, or null when the source or its data is null.
    this.name = source != null && source.data != null ? source.data.id : null;
    drawSource();
  }

  /** Makes the drawn model of the loaded source. */
  private void drawSource() {
    // A source without data gives an item with no render item and empty bounds.
    if (source != null && source.data != null) {
      final Shape3D shape = new Shape3D();
      shape.model = new Model(source.data);
      shape.renderItem = new ModelItem(shape.model);
      addRenderItem(shape);
    }
  }

  private static boolean loaded(final AssetStore store, final String key) {
    return store != null && key != null && store.isLoaded(key, FurnitureSource.class);
  }

  @Override
  public boolean isLoaded() {
    return source != null;
  }

  @Override
  public BoundingBox2 createBounds() {
    if (source == null || source.data == null) {
      return new BoundingBox2();
    }
    // Starting at the infinities lets the first vertex read set both corners.
    final Vector3 min = new Vector3(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    final Vector3 max = new Vector3(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
    for (final ModelMesh mesh : source.data.meshes) {
      // stride is the number of floats in one vertex, summed over all attributes, and offset is
      // where the position starts in it. For example, Normal(3), Position(3), TexCoord(2) gives
      // offset 3 and stride 8.
      int stride = 0, offset = -1;
      for (final VertexAttribute attribute : mesh.attributes) {
        if (attribute.usage == VertexAttributes.Usage.Position) {
          offset = stride;
        }
        stride += attribute.numComponents;
      }
      // An offset of -1 means the mesh has no position attribute, so it is skipped. The bound on i
      // stops at a trailing vertex too short to hold x, y and z.
      for (int i = 0; offset >= 0 && i + offset + 2 < mesh.vertices.length; i += stride) {
        final float x = mesh.vertices[i + offset], y = mesh.vertices[i + offset + 1], z = mesh.vertices[i + offset + 2];
        min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
        max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
      }
    }
    // min.x is still above max.x only when no vertex was read, and that case gives an empty box.
    return min.x <= max.x ? new BoundingBox2(min, max) : new BoundingBox2();
  }

  @Override
  public void setVisible(final boolean visible) {
    if (visible) {
      show();
    } else {
      hide();
    }
  }

  @Override
  public void setHighlighted(final boolean highlighted) {
    this.highlighted = highlighted;
  }
}
