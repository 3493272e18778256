package com.talrerel.osmose.visualization.gdxengine.core.drag;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

/**
 * A move asked for one furniture, and whether it is refused.
 */
public class DragState {
  public enum Kind {MOVE, SNAP}

  public Kind kind = Kind.MOVE;
  public Furniture2 furniture;
  public boolean blocked;

  public void reset() {
    kind = Kind.MOVE;
    furniture = null;
    blocked = false;
  }
}
