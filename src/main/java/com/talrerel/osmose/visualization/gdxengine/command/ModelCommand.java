package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryLoadException;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads models into the scene: each added furniture is made, placed and shown, each accessory is
 * hung on its parent, each shade applied. Undo takes the loaded furniture out again.
 */
public abstract class ModelCommand<T> extends Command {
  protected final AssetLoaderParameters<FurnitureSource> loaderParameters = new AssetLoaderParameters<>();
  protected final AssetLoaderParameters<Event> eventParameters = new AssetLoaderParameters<>();
  /** A furniture already in the scene under the same id is taken out first. */
  public boolean replaceExisting;
  protected final Array<Model3D<T>> models = new Array<>();
  /** Accessories taken off replaced furniture, with the furniture they hung on. */
  protected final Map<LayeredRepresentation, Furniture2> attachments = new HashMap<>();
  protected final Array<Furniture2> loaded = new Array<>();
  /** Furniture taken out of the scene because a loaded one replaced it. */
  protected final Array<Furniture2> replaced = new Array<>();
  private Json json;

  public ModelCommand(final SceneEngine context) {
    super(context);
  }

  public void addModel(final Model3D<T> model) {
    models.add(model);
  }

  public abstract void loadModel(Model3D<T> data, Map<LayeredRepresentation, Furniture2> attachments,
      Array<LayeredRepresentation> targets) throws AccessoryException, AccessoryLoadException;

  public abstract Furniture2 createModel(Model3D<T> data);

  public abstract void attachAccessory(Model3D<T> data) throws FileNotFoundException;

  @Override
  public void execute() throws AccessoryException, PlacementException, FileNotFoundException {
    final Array<LayeredRepresentation> targets = new Array<>();
    final Array<Furniture2> placed = new Array<>();
    for (final Model3D<T> data : models) {
      switch (data.type) {
        case furniture:
          if (replaceExisting) {
            final Furniture2 old = context.scene.findItemById(data.furnitureId);
            if (old != null) {
              context.scene.onRelease(old);
              old.hide();
              replaced.add(old);
            }
          }
          final Furniture2 item = createModel(data);
          if (!data.placed) {
            item.setTranslation(context.scene.findFreePosition(item, false), false);
            placed.add(item);
          } else {
            item.setTranslation(item.position2, false);
          }
          context.scene.onActivate(item);
          context.viewState.onActivate(item);
          context.renderContext.rebuild(item);
          item.show();
          loaded.add(item);
          break;
        case accessory:
          try {
            loadModel(data, attachments, targets);
          } catch (final AccessoryLoadException e) {
            throw new AccessoryException(null, null, e.getMessage());
          }
          break;
        case shade:
          attachAccessory(data);
          break;
        default:
          break;
      }
    }
    for (final LayeredRepresentation layer : targets) {
      context.scene.onActivate(layer);
      context.viewState.onActivate(layer);
      context.renderContext.rebuild(layer);
    }
    // Where the engine placed them is reported as a drag's moves are, so the project keeps it.
    if (placed.size > 0) {
      context.scene.recordPositions(placed);
    }
  }

  @Override
  public void undo() {
    for (final Furniture2 item : loaded) {
      context.scene.onRelease(item);
      item.hide();
    }
    loaded.clear();
    for (final Furniture2 old : replaced) {
      context.scene.onActivate(old);
      old.show();
    }
    replaced.clear();
  }

  protected Json getJson() {
    if (json == null) {
      json = new Json();
      json.setIgnoreUnknownFields(true);
    }
    return json;
  }

  /** Waits for every queued model file. */
  protected void ensureLoaded() {
    AssetDisposer.secondaryAssets.finishLoading();
  }

  /** Brings the metadata (slots, points of interest) in line with the model's offset. */
  protected void initialize(final Furniture2 item) {
    item.getOffset(item.orientation);
    item.updateTransform();
  }

  /** Hangs the layer on the parent's matching slot. */
  protected void attach(final Furniture2 parent, final LayeredRepresentation layer, final boolean oriented,
      final Map<LayeredRepresentation, Furniture2> removed, final boolean placed) throws AccessoryException, AccessoryLoadException {
    if (parent == null) {
      throw new AccessoryLoadException("No parent furniture for " + layer.name);
    }
    if (!parent.addAccessory(layer, context, oriented, removed, placed)) {
      throw new AccessoryLoadException("Accessory " + layer.name + " found no free slot");
    }
  }

  /** Hangs back on a new furniture the accessories taken off the one it replaces. */
  protected void applyAccessories(final Furniture2 item, final Model3D<T> data) {
    for (final Map.Entry<LayeredRepresentation, Furniture2> entry : new HashMap<>(attachments).entrySet()) {
      if (entry.getValue().getFurnitureId() == item.getFurnitureId()) {
        try {
          if (item.addAccessory(entry.getKey(), context, true, null, true)) {
            attachments.remove(entry.getKey());
          }
        } catch (final AccessoryException ignored) {
          // the accessory no longer fits: it stays off
        }
      }
    }
  }
}
