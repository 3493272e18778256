/*
 * Unrecorded command that resets the camera through the engine's viewer. When the scene holds
 * exactly one item, it first resets and re-renders the scene. Undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Reset camera command.
 */
public final class ResetCameraCommand extends Command {

  public boolean animate;

  /**
   * Reset camera command.
   * Not recorded for undo
   */
  public ResetCameraCommand(final SceneEngine context1) {
    super(context1);
    label = "CmdResetCamera";
    // Because it is not recorded, CommandQueue.flush never pushes it on the executed stack.
    recorded = false;
  }

  @Override
  public void execute() {
    // With exactly one item the scene itself is reset and rendered; with zero or several items
    // only the camera is reset below.
    if (context.scene.items.size == 1) {
      //single furniture -> reset the scene and render
      context.scene.reset();
      context.renderLoader.render();
    }
    if (context.viewer != null) {
      context.viewer.resetCamera(animate);
    } else {
      Gdx.app.error("CmdResetCamera Error", "no camera manipulator");
    }
  }

  @Override
  public void undo() {
    //NOOP command
  }

  @Override
  public String toString() {
    return new StringBuilder(50).append(super.toString()).append(" []").toString();
  }
}
