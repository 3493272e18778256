/*
 * Pushes one contrast value to every LightingListener in the FilterRegistry singleton. The command
 * is recorded, but undo does nothing, so the previous contrast is not restored.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;

/**
 * Command to set the contrast on the registered filters
 */
public final class SetContrastCommand extends Command {
  /*
   * contrast value
   */
  public float contrast;

  /**
   * Set contrast Command
   *
   * @param engine engine reference
   */
  public SetContrastCommand(final SceneEngine engine) {
    super(engine);

    label = "CmdSetContrast";
  }

  @Override
  public void execute() {
    final FilterRegistry registry = FilterRegistry.instance();
    // A null or empty filter list makes execute a no-op.
    if (registry.filters != null && registry.filters.size > 0) {
      for (final LightingListener filter : registry.filters) {
        filter.setContrast(contrast);
      }
    }
  }

  @Override
  public void undo() {
    //undo not supported
  }

  @Override
  public String toString() {
    // For contrast 1.5 this gives "Command : CmdSetContrast [1.5 ]".
    return new StringBuilder(50).append(super.toString())
        .append(" [").append(contrast)
        .append(" ]").toString();
  }
}
