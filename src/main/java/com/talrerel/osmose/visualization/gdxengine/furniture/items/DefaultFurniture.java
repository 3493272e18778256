package com.talrerel.osmose.visualization.gdxengine.furniture.items;

import com.talrerel.osmose.visualization.gdxengine.command.LoadModelCommand;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

import java.io.File;

/**
 * The demo furniture loaded at start (launch flag 0x8): a load command for the packaged model.
 */
public class DefaultFurniture extends LoadModelCommand {
  public DefaultFurniture(final SceneEngine context) {
    super(context);
    label = "CmdDefaultFurniture";
  }

  /** The model description to load; its file is the packaged model. */
  public void setModel(final Model3D<?> model) {
    final Model3D<File> data = new Model3D<>(model.json, new File("3d/model/unity_table_repas.g3dj"), model.type);
    data.modelFile = data.file;
    addModel(data);
  }
}
