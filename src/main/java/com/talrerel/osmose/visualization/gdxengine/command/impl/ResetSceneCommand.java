package com.talrerel.osmose.visualization.gdxengine.command.impl;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Sent when a panel closes (ToolboxController). The scene stays as it is: its furniture, and its
 * selection, which the presenter takes from the scene right after closing the panel.
 */
public final class ResetSceneCommand extends Command {

  public ResetSceneCommand(final SceneEngine context) {
    super(context);
    label = "CmdResetScene";
  }

  @Override
  public void execute() {
  }

  @Override
  public void undo() {
  }
}
