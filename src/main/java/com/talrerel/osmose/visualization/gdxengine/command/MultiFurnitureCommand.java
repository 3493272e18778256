package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * If the user wants to show, or not, multiple furniture in the current scene
 */
public final class MultiFurnitureCommand extends Command {
  /*
   * true if we wanna see more than one furniture
   */
  public boolean visible;

  /**
   * MultiFurniture command
   */
  public MultiFurnitureCommand(final SceneEngine context) {
    super(context);
    label = "CmdMultiFurniture";
  }

  @Override
  public void execute() {
    context.setViewerEnabled(visible);
  }

  @Override
  public void undo() {
    // Undo applies the opposite of visible, not the state before execute. If the viewer already
    // had that state, undo flips it.
    context.setViewerEnabled(!visible);
  }
}
