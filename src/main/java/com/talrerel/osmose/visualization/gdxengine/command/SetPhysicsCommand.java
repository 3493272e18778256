/*
 * Sets the engine-wide render flags to physicsMode, then turns physics on or off for every
 * furniture item in the scene and reapplies it. Undo only resets the flags.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * set all furniture physics mode
 */
public final class SetPhysicsCommand extends Command {
  public int physicsMode;

  public SetPhysicsCommand(final SceneEngine context) {
    super(context);
    label = "CmdSetPhysics";
  }

  @Override
  public void execute() {
    // modify physics flags
    SceneEngine.setRenderFlags(physicsMode);

    // apply to all furniture
    if (context.scene != null && context.scene.items.size != 0) {
      for (final Furniture2 furniture : context.scene.items) {
        // Any mode other than PhysicsMode.NONE turns physics on for the piece.
        furniture.setPhysicsEnabled(physicsMode != PhysicsMode.NONE);
        furniture.applyPhysics(true, false);
      }
    }
  }

  @Override
  public void undo() {
    // Resets only the static flags to NONE; the physics state set on each piece in execute stays
    // as it was.
    SceneEngine.setRenderFlags(PhysicsMode.NONE);
  }
}
