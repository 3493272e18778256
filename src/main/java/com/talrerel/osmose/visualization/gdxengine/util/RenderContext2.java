package com.talrerel.osmose.visualization.gdxengine.util;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

/**
 * A visitor taken down the scene graph by applyContext, called for each furniture node.
 */
public abstract class RenderContext2 {
  public abstract void visit(Furniture2 furniture);
}
