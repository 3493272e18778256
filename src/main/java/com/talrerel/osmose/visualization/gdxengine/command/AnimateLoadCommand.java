/*
 * Runs a load animation on the viewer's camera follower. It stops all scene activity and refreshes
 * the AR state, then animates toward 0 when opening and 4 when closing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;

final public class AnimateLoadCommand extends Command
{
	public boolean open;
	public float duration;

	public AnimateLoadCommand(SceneEngine context)
	{
		super(context);
		label = "CmdAnimateLoad";
	}

	@Override
	final public void execute()
	{
		// With no viewer there is nothing to stop or animate, so the command exits before touching
		// the scene.
		if (context.viewer == null)
			return;
		context.scene.stopAll();
		context.updateArState();
		EngineContext viewer = context.viewer;
		// Needs a ready viewer and a follower; for example open=true, duration=0.5 animates toward
		// 0 over 0.5.
		if (viewer.ready && viewer.cameraController.follower != null)
			viewer.cameraController.follower.animate(open ? 0f : 4f, duration);
	}

	@Override
	final public void undo()
	{

	}
}
