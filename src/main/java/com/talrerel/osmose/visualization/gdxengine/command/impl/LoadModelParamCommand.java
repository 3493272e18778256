/*
 * Loads each model file in turn and blocks until the asset loader has it. Each file becomes a new
 * furniture with id -1, placed at a free position, activated in the scene and view state, and
 * shown. Each new furniture is kept in loaded; undo releases and hides them and empties the list.
 * models is never cleared, so running execute again loads the same files again.
 */
package com.talrerel.osmose.visualization.gdxengine.command.impl;

import com.badlogic.gdx.utils.Array;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelParam;
import com.talrerel.osmose.visualization.gdxengine.layout.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;

import java.io.File;

/**
 * Loads parametric models (model files with no catalog metadata) as furniture placed in a free
 * spot of the scene.
 */
public final class LoadModelParamCommand extends Command {
  private final Array<ModelParam<File>> models = new Array<>();
  private final Array<Furniture2> loaded = new Array<>();

  public LoadModelParamCommand(final SceneEngine context) {
    super(context);
    label = "CmdLoadParam";
  }

  public void addModel(final ModelParam<File> model) {
    models.add(model);
  }

  @Override
  public void execute() throws PlacementException {
    for (final ModelParam<File> model : models) {
      // A model with no file is skipped without failing the command.
      if (model.file == null) {
        continue;
      }
      // Separators are made forward slashes, and the result is both the loader key and the
      // furniture's path. For example, C:\m\a.obj becomes C:/m/a.obj.
      final String path = model.file.getAbsolutePath().replace(File.separatorChar, '/');
      AssetDisposer.secondaryAssets.load(path, FurnitureSource.class);
      // finishLoading blocks until every queued asset is loaded, so the furniture is built only
      // after its file is in the loader.
      AssetDisposer.secondaryAssets.finishLoading();
      final Furniture2 item = new Furniture2(path, -1L);
      item.setTranslation(context.scene.findFreePosition(item, false), false);
      context.scene.onActivate(item);
      context.viewState.onActivate(item);
      item.show();
      loaded.add(item);
    }
  }

  @Override
  public void undo() {
    for (final Furniture2 item : loaded) {
      context.scene.onRelease(item);
      item.hide();
    }
    // Clearing the list makes a second undo do nothing.
    loaded.clear();
  }
}
