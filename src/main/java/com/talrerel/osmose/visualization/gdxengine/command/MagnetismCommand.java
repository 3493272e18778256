/*
 * Command that passes its enabled flag to the static SceneEngine.setDimensionsVisible when run;
 * undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Magnetism toggle
 */
public final class MagnetismCommand extends Command {
  /**
   * is the magnetism on or off
   */
  public boolean enabled;

  public MagnetismCommand(final SceneEngine context) {
    super(context);
    label = "Command Magnetism";
  }

  @Override
  public void execute() {
    // This is a static call, so the flag is set on SceneEngine as a whole and not on the context
    // instance.
    SceneEngine.setDimensionsVisible(enabled);
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
