package com.talrerel.osmose.visualization.gdxengine.furniture;

/**
 * An item whose visibility and highlight its furniture can switch.
 */
public interface Adjustable {
  void setVisible(boolean visible);

  void setHighlighted(boolean highlighted);
}
