/*
 * Writes intensity onto the engine's camera input.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class SetSceneIntensityCommand extends Command
{
	public float intensity;

	public SetSceneIntensityCommand(SceneEngine context)
	{
		super(context);
	}

	@Override
	final public void execute()
	{
		// Stored unchanged, because nothing here clamps or checks the range.
		context.cameraInput.intensity = intensity;
	}

	@Override
	final public void undo()
	{

	}

}
