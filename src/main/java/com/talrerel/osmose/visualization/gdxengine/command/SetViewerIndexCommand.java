/*
 * Records index as the engine's renderModeOverride and, while the render mode is
 * RENDER_MODE_VIEWER, copies it to the camera follower's index.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class SetViewerIndexCommand extends Command
{
	public int index;

	public SetViewerIndexCommand(SceneEngine context)
	{
		super(context);
	}

	@Override
	final public void execute()
	{
		SceneEngine programEngine = context;
		programEngine.renderModeOverride = index;

		// In other modes only the override is stored. In viewer mode the viewer, controller and
		// follower must all be non-null.
		if (programEngine.renderState.mode == RenderMode.RENDER_MODE_VIEWER)
			programEngine.viewer.cameraController.follower.index = programEngine.renderModeOverride;
	}

	@Override
	final public void undo()
	{

	}
}
