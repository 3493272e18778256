/*
 * Turns the camera input's display scale on or off, and undo applies the opposite of enabled.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class DisplaySceneScaleCommand extends Command
{
	public boolean enabled;

	public DisplaySceneScaleCommand(SceneEngine context)
	{
		super(context);
		label = "CmdDisplaySceneScale";
	}

	@Override
	public final void execute()
	{
		context.cameraInput.setDisplayScale(enabled);
	}

	@Override
	public final void undo()
	{
		// Nothing from before execute is stored: with enabled=true, undo calls
		// setDisplayScale(false).
		context.cameraInput.setDisplayScale(!enabled);
	}
}
