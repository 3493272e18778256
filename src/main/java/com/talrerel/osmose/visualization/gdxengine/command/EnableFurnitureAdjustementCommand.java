/*
 * Switches AR mode through the static SceneEngine.setArMode using enabled, and undo passes the
 * opposite value.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class EnableFurnitureAdjustementCommand extends Command
{
	public boolean enabled;

	public EnableFurnitureAdjustementCommand(SceneEngine context)
	{
		super(context);
		label = "CmdEnableFurnitureAdjustement";
	}

	@Override
	public final void execute()
	{
		// setArMode is static, so this changes engine-wide state and is not tied to the context
		// given to the constructor.
		SceneEngine.setArMode(enabled);
	}

	@Override
	public final void undo()
	{
		SceneEngine.setArMode(!enabled);
	}
}
