package com.talrerel.osmose.visualization.gdxengine.interfaces;

/**
 * The camera pose the user settled on in the verticality editor, sent when it is validated.
 */
public class VerticalityResult extends SceneObserver {

  public VerticalityResult(final SceneObserver pose) {
    super(pose);
  }
}
