package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.BoundsNodeHolder;
import com.talrerel.osmose.visualization.gdxengine.util.OccupancyMap;
import com.talrerel.osmose.visualization.gdxengine.util.search.SearchState;

import java.util.HashMap;
import java.util.Map;

/**
 * Spatial index of each root furniture, in its own frame: where its accessories stand (the
 * occupancy map of the free-area check) and the box of each accessory with its owner (the bounds
 * tree of the anchor check). It is rebuilt when a furniture or an accessory is added or changed.
 */
public final class ItemLayout implements SelectionListener {
  public final Map<Furniture2, BoundsNodeHolder> boundsByItem = new HashMap<>();
  public final Map<Furniture2, OccupancyMap> occupancy = new HashMap<>();
  public final SearchState search = new SearchState();

  /** Indexes the root furniture of the node. */
  public void rebuild(final SceneNode node) {
    final ComponentItems root = ComponentItems.getRoot(node);
    if (!(root instanceof Furniture2)) {
      return;
    }
    final Furniture2 item = (Furniture2) root;
    final BoundingBox2 local = item.getItem() != null ? item.getItem().getLocalBounds() : item.getLocalBounds();
    if (item.allowedBounds == null && !local.isValid()) {
      occupancy.remove(item);
      boundsByItem.remove(item);
      return;
    }
    // The free area is the volume the furniture allows its accessories in, or its own box.
    final BoundingBox box = item.allowedBounds != null ? new BoundingBox(item.allowedBounds) : local.toBoundingBox();
    final OccupancyMap map = new OccupancyMap(new float[] {box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z});
    final BoundsNodeHolder holder = new BoundsNodeHolder();
    holder.root.bounds.set(box);
    final Matrix4 toRoot = item.getTransformMatrix().cpy().inv();
    for (final SceneNode child : item.children) {
      if (child instanceof LayeredRepresentation) {
        index((LayeredRepresentation) child, toRoot, map, holder.root);
      }
    }
    occupancy.put(item, map);
    boundsByItem.put(item, holder);
  }

  private void index(final LayeredRepresentation part, final Matrix4 toRoot, final OccupancyMap map, final BoundsNodeHolder.Node parent) {
    final BoundingBox box = part.getBounds().toBoundingBox().mul(toRoot);
    if (box.isValid() && !box.getDimensions(new Vector3()).isZero()) {
      map.add(part, new float[] {box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z});
      final BoundsNodeHolder.Node node = new BoundsNodeHolder.Node();
      node.bounds.set(box);
      node.links.put(part, part.name);
      parent.children.add(node);
    }
    for (final SceneNode child : part.children) {
      if (child instanceof LayeredRepresentation) {
        index((LayeredRepresentation) child, toRoot, map, parent);
      }
    }
  }

  @Override
  public void onActivate(final LayeredRepresentation sceneNode) {
    rebuild(sceneNode);
  }

  @Override
  public void onActivate(final SceneNode sceneNode) {
    rebuild(sceneNode);
  }

  @Override
  public void onMessage(final SceneNode sceneNode, final String message, final long flags) {
    if (sceneNode != null) {
      rebuild(sceneNode);
    }
  }

  @Override
  public void onRelease(final SceneNode sceneNode) {
    occupancy.remove(sceneNode);
    boundsByItem.remove(sceneNode);
  }
}
