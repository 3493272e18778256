package com.talrerel.osmose.visualization.gdxengine.toolbar;

/**
 * Common contract for both panels: refresh repeats the last showAt.
 */
public interface ToolPanel {
  void dismiss();

  void setTool(int tool);

  void showAt(int x, int y);

  void setSnap(boolean grid, boolean angle, boolean extra);

  void refresh();

  /** Shows the panel again where it was. */
  default void show() {
    refresh();
  }

  /** Hides the panel. */
  default void hide() {
    dismiss();
  }
}
