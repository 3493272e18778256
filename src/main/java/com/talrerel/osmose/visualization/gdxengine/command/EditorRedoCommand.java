/*
 * Redoes the gesture builder's last step, and undo calls the builder's undo, so execute and undo
 * mirror each other.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class EditorRedoCommand extends Command
{
	public EditorRedoCommand(SceneEngine context)
	{
		super(context);
		label = "CmdEditorRedo";
	}

	@Override
	public final void execute()
	{
		context.gestureBuilder.redo();
	}

	@Override
	public final void undo()
	{
		// Reverses execute by stepping the builder's history back once.
		context.gestureBuilder.undo();
	}
}
