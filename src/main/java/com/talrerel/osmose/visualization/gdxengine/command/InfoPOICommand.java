/*
 * Selects or deselects the model for poiId, sets the item cache's POI flag to enabled, and pushes
 * enabled onto renderFlag.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class InfoPOICommand extends Command
{
	public boolean enabled;
	public long poiId;

	public InfoPOICommand(SceneEngine context)
	{
		super(context);
		label = "CmdInfoPOI";
	}

	@Override
	public final void execute()
	{
		// Follows the same steps as ConfigPOICommand, but calls selectModel and pushes to
		// renderFlag instead of cameraStale.
		context.selectModel(poiId, enabled);
		context.scene.itemCache.setPoiEnabled(enabled);
		context.cameraFlags.renderFlag.push(enabled);
	}

	@Override
	public final void undo()
	{

	}
}
