/*
 * Saves the viewer's backup camera state when executed, with recorded set to false in the
 * constructor.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class BackupCameraCommand extends Command
{
   public BackupCameraCommand(SceneEngine context)
   {
      super(context);
      label = "CmdBackupCamera";
      recorded = false;
   }

   @Override
   final public void execute()
   {
      // Assumes context.viewer is non-null, because nothing here checks it before use.
      context.viewer.backupCamera.saveState();
   }

   @Override
   final public void undo()
   {

   }
}
