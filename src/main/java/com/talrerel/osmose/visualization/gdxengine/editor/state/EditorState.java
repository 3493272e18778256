package com.talrerel.osmose.visualization.gdxengine.editor.state;

/** The photo mask editor's state as the configurator sees it: the steps it can take now. */
public final class EditorState {

  private EditorState() {
  }

  /** A step the editor can take: undo the last change, or redo the last undone one. */
  public enum Step {
    UNDO,
    REDO
  }
}
