package com.talrerel.osmose.visualization.gdxengine.command.impl;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Takes every furniture out of the scene and empties the selection.
 */
public final class ResetSceneCommand extends Command {

  public ResetSceneCommand(final SceneEngine context) {
    super(context);
    label = "CmdResetScene";
  }

  @Override
  public void execute() {
    for (final Furniture2 item : new Array<>(context.scene.getAllItems())) {
      context.scene.onRelease(item);
      item.hide();
    }
    context.scene.selection.clear();
  }

  @Override
  public void undo() {
    // a cleared scene is not brought back
  }
}
