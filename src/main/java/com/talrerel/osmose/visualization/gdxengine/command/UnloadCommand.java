/*
 * Removes a furniture item or one of its accessories, depending on whether accessoryName is set. A
 * furniture removal can first run the pose solver on that item alone, then tells every furniture
 * listener and updates the viewer if it is enabled. An accessory removal asks the item to drop the
 * named accessory and dispatches an event, or logs and throws when nothing was removed. An unknown
 * furnitureId fails first with FurnitureException.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.core.FurnitureListener;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.FurnitureException;
import com.talrerel.osmose.visualization.gdxengine.pose.PoseSolver;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;

final public class UnloadCommand extends Command
{
	/**
	 * Null or empty selects furniture removal, and any other value names the accessory to remove.
	 */
	public String accessoryName;
	/**
	 * -1 means the dispatched event carries furnitureId instead.
	 */
	public long accessoryId;
	public long furnitureId;
	public boolean clearPoses;

	public UnloadCommand(SceneEngine context)
	{
		super(context);
		label = "CmdUnload";
		recorded = false;
	}

	@Override
	final public void execute() throws FurnitureException, AccessoryException
	{
		Furniture2 furnitureItem = context.scene.findItemById(furnitureId);

		if (furnitureItem == null) throw new FurnitureException("Furniture ID " + String.valueOf(furnitureId) + " does not exist");

		if (accessoryName == null || accessoryName.isEmpty()) // remove furniture
		{
			// The solver group is cleared and refilled with this item alone, with the origin at
			// its position, before solving against all scene items.
			if (clearPoses)
			{
				ModelScene scene = context.scene;
				PoseSolver poseSolver = scene.poseSolver;
				Array<Furniture2> items = scene.items;
				poseSolver.group.clear();
				poseSolver.group.add(furnitureItem);
				poseSolver.origin.set(furnitureItem.getPosition());
				poseSolver.solve(poseSolver.group, furnitureItem, items);
			}
			// Removal is reported through these listeners, since this method does not take the
			// item out of scene.items itself.
			for (FurnitureListener listener : context.furnitureListeners)
				listener.onFurnitureRemoved(furnitureItem);
			// The updater (the viewer, which runs the camera's update in the modes it owns) runs only
			// when it is enabled.
			if (context.viewer.enabled) context.viewer.update();
		}
		else // remove accessory
		{
			// false means nothing matched the name and id, so the error is logged and then thrown
			// as AccessoryException.
			if (!furnitureItem.removeAccessory(accessoryName, accessoryId)) // if no accessory to remove, throw error to system
			{
				Gdx.app.error("Accessory unload error", "No accessory available to be removed from this anchor");
				throw new AccessoryException(null, furnitureItem, "No accessory to remove from this anchor");
			}
			else
			{
				// For example, accessoryId -1 with furnitureId 42 dispatches 42, while accessoryId
				// 7 dispatches 7.
				long id = accessoryId == -1 ? furnitureId : accessoryId;
				context.dispatchEvent(furnitureItem, accessoryName, id);
			}
		}
	}

	@Override
	final public void undo()
	{

	}
}
