/*
 * Sets the global filter registry's quality and maps it onto each registered render item's node
 * settings: 1 gives SCENE_LOW, 2 SCENE_MEDIUM and 3 SCENE_HIGH. Items without a node, and nodes
 * already set to GRADIENT_SHADER, are skipped.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry.QualityLevel;
import com.talrerel.osmose.visualization.gdxengine.shapes.RenderItem;

final public class SetSceneQualityCommand extends Command
{
	public int quality;

	public SetSceneQualityCommand(SceneEngine context)
	{
		super(context);
	}

	@Override
	final public void execute()
	{
		FilterRegistry registry = FilterRegistry.getInstance();
		// The registry keeps the raw value even when it lies outside 1 to 3.
		registry.quality = quality;
		for (RenderItem renderItem : registry.items)
		{
			// userData is cast to RenderSettings, so every node reached here must carry a
			// RenderSettings object.
			if (renderItem.getNode() == null || ((RenderSettings) renderItem.getNode().userData)
					.quality == QualityLevel.GRADIENT_SHADER) continue;
			// Any other value, such as 0 or 4, matches no case and leaves the node's quality
			// unchanged.
			switch (registry.quality)
			{
				case 1:
					((RenderSettings) renderItem.getNode().userData).quality = QualityLevel.SCENE_LOW;
					break;
				case 2:
					((RenderSettings) renderItem.getNode().userData).quality = QualityLevel.SCENE_MEDIUM;
					break;
				case 3:
					((RenderSettings) renderItem.getNode().userData).quality = QualityLevel.SCENE_HIGH;
					break;
			}
		}
	}

	@Override
	final public void undo()
	{

	}
}
