package com.talrerel.osmose.visualization.gdxengine.elements;

/**
 * The screen size of a widget.
 */
public class ScalableElement {
  public float width;
  public float height;
}
