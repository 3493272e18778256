package com.talrerel.osmose.visualization.gdxengine.command.impl;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Empties the scene's selection (ToolboxController, when a panel closes); the furniture stays.
 */
public final class ResetSceneCommand extends Command {

  public ResetSceneCommand(final SceneEngine context) {
    super(context);
    label = "CmdResetScene";
  }

  @Override
  public void execute() {
    context.scene.selection.clear();
  }

  @Override
  public void undo() {
    // a cleared scene is not brought back
  }
}
