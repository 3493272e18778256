/*
 * Captures every scene overlay into one shared observer, but only while the engine's AR state is
 * AR_FOLLOWING. In any other state, execution fails with a RuntimeException.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.background.OverlayItem;

final public class CapturePoseCommand extends Command
{
	public CapturePoseCommand(SceneEngine context)
	{
		super(context);
		label = "CmdCapturePose";
		recorded = false;
	}

	@Override
	final public void execute()
	{
		boolean result = false;
		SceneEngine engine = context;
		ArState arState = engine.arState;

		if (arState == ArState.AR_FOLLOWING)
		{
			result = true;
			// One observer instance is passed to every overlay's capture, in overlay order.
			SceneObserver observer = new SceneObserver();
			for (OverlayItem overlay : engine.overlays) overlay.capture(observer);
		}

		// result stays false unless the AR_FOLLOWING branch ran, so an empty overlay list in that
		// state still succeeds.
		if (!result) throw new RuntimeException("Not in AR Following mode");
	}

	@Override
	final public void undo()
	{

	}
}
