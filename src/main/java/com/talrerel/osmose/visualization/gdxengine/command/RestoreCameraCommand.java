/*
 * Unrecorded command that restores the viewer's backup camera state; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * To restore a previously saved camera
 */
public final class RestoreCameraCommand extends Command {
  public RestoreCameraCommand(final SceneEngine context1) {
    super(context1);
    label = "CmdRestoreCamera";
    recorded = false;
  }

  @Override
  public void execute() {
    // Assumes context.viewer is set; unlike ResetCameraCommand there is no null check here.
    context.viewer.backupCamera.restoreState();
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
