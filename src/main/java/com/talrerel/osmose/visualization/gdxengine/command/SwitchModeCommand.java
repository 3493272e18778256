/*
 * Switches the render mode by notifying every registered listener in three passes: reset, then
 * onModeChangedWithOptions with the old mode, new mode and AR data, then onModeChanged with the
 * old and new mode. state.mode changes only after all three passes, so listeners still see the
 * previous mode there.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class SwitchModeCommand extends Command
{
	public RenderMode mode;
	public ArData viewState;

	public SwitchModeCommand(SceneEngine context)
	{
		super(context);
		label = "CmdSwitchMode";
		recorded = false;
	}


	@Override
	final public void execute()
	{
		RenderState state = context.renderState;
		RenderMode newMode = mode;
		ArData arState = viewState;
		// Separate loops make sure every listener is reset before any listener hears of the
		// change.
		for (RenderModeListener listener : state.listeners)
			listener.reset();
		for (RenderModeListener listener : state.listeners)
			listener.onModeChangedWithOptions(state.mode, newMode, arState);
		for (RenderModeListener listener : state.listeners)
			listener.onModeChanged(state.mode, newMode);
		// Written last, so if a listener throws, state.mode keeps its old value.
		state.mode = newMode;
	}

	@Override
	final public void undo()
	{

	}

	@Override
	final public String toString()
	{
		StringBuilder builder = new StringBuilder(100);
		// mode must be set here. RENDER_MODE_VIEWER, for example, yields the base text followed by
		// " [RENDER_MODE_VIEWER ]".
		builder.append(super.toString()).append(" [").append(mode.name()).append(" ]");
		return builder.toString();
	}
}
