/*
 * Toggles the model for poiId, sets the item cache's POI flag to the same value, and then pushes
 * it onto cameraStale.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class ConfigPOICommand extends Command
{
	public boolean enabled;
	public long poiId;

	public ConfigPOICommand(SceneEngine context)
	{
		super(context);
		label = "CmdConfigPOI";
	}

	@Override
	public final void execute()
	{
		// All three steps use one enabled value, and cameraStale receives it only after the model
		// and the cache are updated.
		context.toggleModel(poiId, enabled);
		context.scene.itemCache.setPoiEnabled(enabled);
		context.cameraFlags.cameraStale.push(enabled);
	}

	@Override
	public final void undo()
	{

	}
}
