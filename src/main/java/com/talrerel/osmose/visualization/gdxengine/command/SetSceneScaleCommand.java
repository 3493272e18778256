/*
 * Saves scale as the engine's savedZoom and, when a viewer and camera controller exist, passes it
 * to setFollowTimeout.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class SetSceneScaleCommand extends Command
{
	public float scale;

	public SetSceneScaleCommand(SceneEngine context)
	{
		super(context);
	}

	@Override
	final public void execute()
	{
		SceneEngine programEngine = context;
		// Written before the viewer check, so the value is kept even without a viewer.
		programEngine.savedZoom = scale;

		if (programEngine.viewer != null && programEngine.viewer.cameraController != null)
			programEngine.viewer.cameraController.setFollowTimeout(scale);
	}

	@Override
	final public void undo()
	{

	}
}
