package com.talrerel.osmose.visualization.gdxengine.command;

/**
 * If the user wants to add or remove multiple pieces of furniture to the selection
 */

public final class MultiSelectionCommand extends com.talrerel.osmose.visualization
    .gdxengine.command2.Command {

  public boolean multiSelect;

  /**
   * MultiSelect command
   */
  public MultiSelectionCommand(final com.talrerel.osmose.visualization.gdxengine.layout
      .SceneEngine context) {
    super(context);
    label = "Command MultiSelection";
  }

  @Override
  public void execute() {
    // multiSelect is stored directly as context.interactive. Undo leaves it.
    context.interactive = multiSelect;
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
