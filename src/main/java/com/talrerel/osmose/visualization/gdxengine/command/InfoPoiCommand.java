package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Command for the POI information panel. Clears the selected node
 */
public final class InfoPoiCommand extends Command {
  public InfoPoiCommand(final SceneEngine context1) {
    super(context1);
    label = "CmdInfoPOI";
  }

  @Override
  public void execute() {
    // The cast picks the BasepointRepresentation overload, so null clears the selected node.
    context.viewState.select((BasepointRepresentation) null);
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
