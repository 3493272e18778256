/*
 * Feeds the gesture builder a pixmap and then a file name, in that order.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class EditorLoadCommand extends Command
{
	/**
	 * Passed to loadPixmap unchanged, because nothing here checks it for null.
	 */
	public Pixmap pixmap;
	public String fileName;

	public EditorLoadCommand(SceneEngine context)
	{
		super(context);
		label = "CmdEditorLoad";
	}

	@Override
	public final void execute()
	{
		// The pixmap is loaded before the file name, and both calls run whatever either field
		// holds.
		context.gestureBuilder.loadPixmap(pixmap);
		context.gestureBuilder.loadFile(fileName);
	}

	@Override
	public final void undo()
	{

	}
}
