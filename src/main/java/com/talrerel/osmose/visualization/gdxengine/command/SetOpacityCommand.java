/*
 * Looks up a piece of furniture by furnitureId in the scene and passes visible, start and animate
 * to its setAccessoriesVisible method. Undo does nothing, even though the command is recorded.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.FurnitureException;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Set transparency opacity on accessories
 */
public final class SetOpacityCommand extends Command {
  public boolean visible;
  public long start;
  public long furnitureId;
  public boolean animate;

  public SetOpacityCommand(final SceneEngine context1) {
    super(context1);
    label = "CmdSetOpacity";
  }

  @Override
  public void execute() throws FurnitureException {
    final Furniture2 furniture = context.scene.getFurniture(furnitureId);
    if (furniture == null) {
      // An unknown id throws FurnitureException. If an error callback is set, executeAll reports
      // it there and then calls undoAll, which here does nothing.
      throw new FurnitureException("Furniture ID " + furnitureId + " does not exist");
    }

    // toggle
    furniture.setAccessoriesVisible(visible, start, animate);
  }

  @Override
  public void undo() {
    //nothing to undo
  }

  @Override
  public String toString() {
    // Fields appear in the order visible|furnitureId|start|animate, for example " [false|7|0|true
    // ]".
    return new StringBuilder(50).append(super.toString())
        .append(" [").append(visible ? "true" : "false")
        .append("|").append(furnitureId)
        .append("|").append(start)
        .append("|").append(animate ? "true" : "false")
        .append(" ]").toString();
  }
}
