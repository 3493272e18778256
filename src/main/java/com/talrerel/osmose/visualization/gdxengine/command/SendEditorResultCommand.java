/*
 * Delivers the camera rig input's result to its callback, wrapped in a new SceneObserver. Nothing
 * is sent unless both the callback and the result are set.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.ui.UiInput;

final public class SendEditorResultCommand extends Command
{
	public SendEditorResultCommand(SceneEngine context)
	{
		super(context);
		label = "CmdUpEditorGetResult";
	}

	@Override
	final public void execute()
	{
		UiInput cameraInput = context.cameraRig.input;
		// A missing callback or a null result skips delivery without any error reaching the
		// caller.
		if (cameraInput.callback != null && cameraInput.result != null)
			cameraInput.callback
					.onResult(new SceneObserver(cameraInput.result));
	}

	@Override
	final public void undo()
	{

	}
}
