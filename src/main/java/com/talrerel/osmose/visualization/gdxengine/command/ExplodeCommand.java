/*
 * Explode command labelled CmdExplode, whose string form is the base toString followed by " []".
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class ExplodeCommand extends Command
{
	private float explosionFactor = 3;

	public ExplodeCommand(SceneEngine context)
	{
		super(context);
		label = "CmdExplode";
	}

	@Override
	final public void execute()
	{

	}

	@Override
	final public void undo()
	{

	}

	@Override
	final public String toString()
	{
		// 100 is only the builder's starting capacity, and the builder grows if the base text is
		// longer.
		StringBuilder builder = new StringBuilder(100);
		builder.append(super.toString()).append(" []");
		return builder.toString();
	}
}
