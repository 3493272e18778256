package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Command to toggle the alignment behind mode.
 */
public final class AlignmentBehindCommand extends Command {
  /*
   * boolean to activate or not the alignment behind mode
   */
  public boolean enabled;

  public AlignmentBehindCommand(final SceneEngine context) {
    super(context);
    label = "Command Alignment Behind";
  }

  @Override
  public void execute() {
    // Alignment behind mode is driven through the static wall visibility. Undo leaves whatever was
    // set.
    SceneEngine.setWallVisible(enabled);
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
