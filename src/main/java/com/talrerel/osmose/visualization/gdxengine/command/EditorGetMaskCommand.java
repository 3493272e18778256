/*
 * Requests a mask from the gesture builder by raising its maskRequested flag. Execute and undo
 * both set it to true.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class EditorGetMaskCommand extends Command
{
	public EditorGetMaskCommand(SceneEngine context)
	{
		super(context);
		label = "CmdEditorGetMask";
	}

	@Override
	public final void execute()
	{
		// Only the flag is set here, and whatever reads maskRequested does the mask work.
		context.gestureBuilder.maskRequested = true;
	}

	@Override
	public final void undo()
	{
		context.gestureBuilder.maskRequested = true;
	}

}
