/*
 * Clears the gesture editor's canvas, and undo goes through the gesture builder's undo.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class EditorClearCommand extends Command
{
	public EditorClearCommand(SceneEngine context)
	{
		super(context);
		label = "CmdEditorClear";
	}

	@Override
	public final void execute()
	{
		context.gestureBuilder.editor.canvas.clear();
	}

	@Override
	public final void undo()
	{
		// Execute clears the canvas directly, so reversal depends on the history that
		// gestureBuilder itself keeps.
		context.gestureBuilder.undo();
	}

}
