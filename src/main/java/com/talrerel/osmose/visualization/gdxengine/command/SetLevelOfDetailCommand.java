/*
 * Stores level as the engine-wide default render mode and, when a viewer with a camera controller
 * exists, applies it through CameraController2.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController2;

final public class SetLevelOfDetailCommand extends Command
{
   public int level;

   public SetLevelOfDetailCommand(SceneEngine context)
   {
      super(context);
   }

   @Override
   final public void execute()
   {
      // Stored statically before the viewer check, so the level is kept even when no viewer exists
      // yet.
      SceneEngine.defaultRenderMode = level;

      // setMode is static, and this check only decides whether the mode is applied right away.
      if (context.viewer != null && context.viewer.cameraController != null)
         CameraController2.setMode(SceneEngine.defaultRenderMode);
   }

   @Override
   final public void undo()
   {

   }
}
