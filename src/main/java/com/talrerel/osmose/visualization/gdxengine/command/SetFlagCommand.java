/*
 * Copies flag into the engine's viewState.flag when executed.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class SetFlagCommand extends Command
{
	public boolean flag;

	public SetFlagCommand(SceneEngine context)
	{
		// No label is assigned here, so label keeps whatever value the base class gives it.
		super(context);
	}

	@Override
	final public void execute()
	{
		context.viewState.flag = flag;
	}

	@Override
	final public void undo()
	{

	}
}
