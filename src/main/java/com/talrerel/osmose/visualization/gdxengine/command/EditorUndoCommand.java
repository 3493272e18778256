/*
 * Undoes the gesture builder's last step, and undo calls the builder's redo, the mirror of
 * EditorRedoCommand.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class EditorUndoCommand extends Command
{
	public EditorUndoCommand(SceneEngine context)
	{
		super(context);
		label = "CmdEditorUndo";
	}

	@Override
	public final void execute()
	{
		context.gestureBuilder.undo();
	}

	@Override
	public final void undo()
	{
		// Reverses execute by stepping the builder's history forward once.
		context.gestureBuilder.redo();
	}
}
