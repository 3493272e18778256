package com.talrerel.osmose.visualization.gdxengine.command.impl;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Gives the scene the picture drawn behind it (and masked) in the frozen photo mode.
 */
public final class SetBackgroundCommand extends Command {
  public Pixmap background;

  public SetBackgroundCommand(final SceneEngine context) {
    super(context);
    label = "CmdSetBackground";
  }

  @Override
  public void execute() {
    context.captureFrame(background);
  }

  @Override
  public void undo() {
    context.captureFrame((Pixmap) null);
  }
}
