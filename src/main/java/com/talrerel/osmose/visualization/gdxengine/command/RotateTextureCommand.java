/*
 * Looks up a piece of furniture by furnitureId in the scene and passes clockwise, rotation and
 * relative to its setAccessoriesHighlighted method; undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.FurnitureException;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * update texture rotation on given furniture
 */
public final class RotateTextureCommand extends Command {
  public boolean clockwise;
  public long rotation;
  public long furnitureId;
  public boolean relative;

  public RotateTextureCommand(final SceneEngine context1) {
    super(context1);
    label = "CmdRotateTexture";
  }

  @Override
  public void execute() throws FurnitureException {
    final Furniture2 furniture = context.scene.getFurniture(furnitureId);
    if (furniture == null) {
      // An unknown id fails with FurnitureException. executeAll sends it to the error callback if
      // one is set; otherwise it reaches CommandQueue.flush, which logs and reports it.
      throw new FurnitureException("Furniture ID " + furnitureId + " does not exist");
    }

    // apply
    furniture.setAccessoriesHighlighted(clockwise, rotation, relative);
  }

  @Override
  public void undo() {
    //nothing to undo
  }

  @Override
  public String toString() {
    // With clockwise true, id 7, rotation 90 and relative false this gives "Command :
    // CmdRotateTexture [true|7|90|false ]".
    return new StringBuilder(50).append(super.toString())
        .append(" [").append(clockwise ? "true" : "false")
        .append("|").append(furnitureId)
        .append("|").append(rotation)
        .append("|").append(relative ? "true" : "false")
        .append(" ]").toString();
  }
}
