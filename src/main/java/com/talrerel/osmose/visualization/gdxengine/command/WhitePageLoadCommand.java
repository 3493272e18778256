/*
 * Loads a white page into the shader factory, with an optional pixmap first and then the page by
 * name.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

final public class WhitePageLoadCommand extends Command
{
	public Pixmap pixmap;
	public String pageName;

	public WhitePageLoadCommand(SceneEngine context)
	{
		super(context);
		label = "CmdWhitePageLoad";
	}

	@Override
	final public void execute()
	{
		// A null pixmap is skipped, while loadPage always runs whatever pageName holds.
		if (pixmap != null)
			context.shaderFactory.loadPixmap(pixmap);
		context.shaderFactory.loadPage(pageName);
	}

	@Override
	final public void undo()
	{

	}
}
