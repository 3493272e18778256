package com.talrerel.osmose.visualization.gdxengine.scene;

import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Moves between the scenes of a presentation: the engine it drives and the index it stands at.
 */
public final class SceneNavigator {
  /** Index of the current scene. */
  public static final class State {
    public int index;
  }

  public SceneEngine engine;
  public final State state = new State();
}
