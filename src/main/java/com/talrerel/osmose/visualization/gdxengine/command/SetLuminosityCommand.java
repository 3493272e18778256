/*
 * Pushes one luminosity value to every LightingListener in the FilterRegistry singleton. The
 * command is recorded, but undo does nothing, so an undo leaves the filters unchanged.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;

/**
 * Command to set the light luminosity on the registered filters
 */
public final class SetLuminosityCommand extends Command {
  /*
   * luminosity value
   */
  public float luminosity;

  /**
   * SetLuminosity command
   *
   * @param engine engine reference
   */
  public SetLuminosityCommand(final SceneEngine engine) {
    // The label set below replaces the "abstract" label set by the base constructor.
    super(engine);

    label = "CmdSetLuminosity";
  }

  @Override
  public void execute() {
    final FilterRegistry registry = FilterRegistry.instance();
    // A null or empty filter list makes execute a no-op.
    if (registry.filters != null && registry.filters.size > 0) {
      for (final LightingListener filter : registry.filters) {
        filter.setLuminosity(luminosity);
      }
    }
  }

  @Override
  public void undo() {
    //undo not supported
  }

  @Override
  public String toString() {
    // For luminosity 0.8 this appends " [0.8 ]" after "Command : CmdSetLuminosity".
    return new StringBuilder(50).append(super.toString())
        .append(" [").append(luminosity)
        .append(" ]").toString();
  }
}
