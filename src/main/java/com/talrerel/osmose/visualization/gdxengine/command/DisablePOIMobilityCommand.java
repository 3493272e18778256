/*
 * Sets scene.moving from disabled2 on execute and sets it to the negation of disabled2 on undo.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class DisablePOIMobilityCommand extends Command
{
   public boolean disabled2;

   public DisablePOIMobilityCommand(SceneEngine context)
   {
      super(context);
      label = "CmdDisablePOIMobility";
   }

   @Override
   final public void execute()
   {
      // The value is copied as it is, so disabled2=true sets moving=true. Undo writes the negation
      // and restores no saved earlier value.
      context.scene.moving = disabled2;
   }

   @Override
   final public void undo()
   {
      context.scene.moving = !disabled2;
   }
}
