/*
 * A leaf node that owns its render items. Showing it puts each item into the FilterRegistry draw
 * list, and hiding or disposing it takes them out. Local bounds are made once by createBounds and
 * cached until rebuild. Picking forwards the event to onEvent and always reports a hit.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.utils.Array;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shapes.RenderItem;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;

/**
 * A leaf node drawn by the render items attached to it.
 */
public class Item extends SceneNode {
  public final Array<RenderItem> renderItems = new Array<>();
  /** Local bounds, made by createBounds on first use. */
  protected BoundingBox2 localBounds;

  public Item() {
    super();
  }

  /**
   * The registry is only filled by show, so an item added after show is not drawn until the next
   * show.
   */
  public void addRenderItem(final RenderItem item) {
    item.setOwner(this);
    renderItems.add(item);
  }

  public void attachRepresentation(final RenderItem item) {
    item.setModel(this);
    addRenderItem(item);
  }

  public void detachRepresentation(final RenderItem item) {
    renderItems.removeValue(item, true);
  }

  /** Applies an accessory event; plain items take none. */
  public void onEvent(final Event event) {}

  public Item getSelfReference() {
    return this;
  }

  public BoundingBox2 createBounds() {
    return new BoundingBox2();
  }

  public BoundingBox2 getShape() {
    return getBounds();
  }

  @Override
  public BoundingBox2 getLocalBounds() {
    if (localBounds == null) {
      localBounds = createBounds();
    }
    // A copy is returned so callers can transform it without changing the cached bounds.
    return localBounds.copy();
  }

  @Override
  public void update(final CameraController cameraController) {
    super.update(cameraController);
    updateScreenPosition(cameraController);
  }

  public void updateScreenPosition(final CameraController camera) {}

  public void onRender(final RenderContext2 context) {}

  /** A shown item's pieces are drawn by the scene pass. */
  @Override
  public void show() {
    super.show();
    for (final RenderItem item : renderItems) {
      // The contains check keeps a repeated show from adding the same item twice.
      if (!FilterRegistry.getInstance().items.contains(item, true)) {
        FilterRegistry.getInstance().items.add(item);
      }
    }
  }

  @Override
  public void hide() {
    super.hide();
    for (final RenderItem item : renderItems) {
      FilterRegistry.getInstance().items.removeValue(item, true);
    }
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  @Override
  public void rebuild() {
    // Clearing the cache makes the next getLocalBounds call createBounds again.
    localBounds = null;
  }

  @Override
  public boolean pick(final Event performedEvent) {
    onEvent(performedEvent);
    return true;
  }

  @Override
  public void dispose() {
    for (final RenderItem item : renderItems) {
      // The cast picks the Item overload of setModel for the null argument.
      item.setModel((Item) null);
      FilterRegistry.getInstance().items.removeValue(item, true);
    }
    renderItems.clear();
    // detach takes the node out of the store's shown list.
    detach();
  }
}
