/*
 * Pushes one light direction vector to every LightingListener in the FilterRegistry singleton; the
 * command is recorded, but undo does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;

/**
 * Command to set the light direction on the registered filters
 */
public final class SetLightDirectionCommand extends Command {
  /*
   * target direction for directional light
   */
  public Vector3 direction;

  /**
   * SetLightDirection command
   *
   * @param engine engine reference
   */
  public SetLightDirectionCommand(final SceneEngine engine) {
    super(engine);

    label = "CmdSetLightDirection";
  }

  @Override
  public void execute() {
    final FilterRegistry registry = FilterRegistry.instance();
    // A null or empty filter list makes execute a no-op.
    if (registry.filters != null && registry.filters.size > 0) {
      for (final LightingListener filter : registry.filters) {
        // Every filter is passed the same direction instance held by this command.
        filter.setLightDirection(direction);
      }
    }
  }

  @Override
  public void undo() {
    //undo not supported
  }

  @Override
  public String toString() {
    // direction must be non-null here because toString is called on it; the output looks like
    // "Command : CmdSetLightDirection [(0.0,1.0,0.0) ]".
    return new StringBuilder(50).append(super.toString())
        .append(" [").append(direction.toString())
        .append(" ]").toString();
  }
}
