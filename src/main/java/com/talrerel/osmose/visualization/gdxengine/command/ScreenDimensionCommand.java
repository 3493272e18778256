/*
 * Stores three rectangles in both the view state and the scene screen: screenRect as the top
 * bounds, bounds as the bottom bounds and viewport as the default bounds.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.math.Rectangle;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * set screen dimensions on the engine. this will dispatch bounds to relevant viewers
 */
public final class ScreenDimensionCommand extends Command {

  public Rectangle screenRect;
  public Rectangle bounds;
  public Rectangle viewport;

  public ScreenDimensionCommand(final SceneEngine context1) {
    super(context1);
    label = "Screen Dimension";
  }

  @Override
  public void execute() {
    //set node viewer definition
    context.viewState.topBounds = screenRect;
    context.scene.screen.screenRect = screenRect;
    context.viewState.bottomBounds = bounds;
    context.scene.screen.bounds = bounds;
    context.viewState.defaultBounds = viewport;
    // While the layout mode is SELECTED the live viewport is left as is and only the default is
    // stored; in any other mode the viewport takes the new default and its corners are recomputed.
    if (context.viewState.mode != NodeLayoutController.LayoutMode.SELECTED) {
      context.viewState.viewport.set(context.viewState.defaultBounds);
      context.viewState.updateCorners();
    }
    context.scene.screen.viewport = viewport;
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
