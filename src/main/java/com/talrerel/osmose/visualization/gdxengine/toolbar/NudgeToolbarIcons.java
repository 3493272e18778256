/*
 * Holds the asset paths of six toolbar icons, in increase and decrease pairs for plain, pan and
 * step use; the private constructor keeps the class from being instantiated.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

/**
 * Asset paths of the nudge toolbar's button icons.
 */
public final class NudgeToolbarIcons {
  public static final String INCREASE = "3d/toolbar/increase.png";
  public static final String INCREASE_PAN = "3d/toolbar/increase_pan.png";
  public static final String DECREASE = "3d/toolbar/decrease.png";
  public static final String DECREASE_PAN = "3d/toolbar/decrease_pan.png";
  public static final String INCREASE_STEP = "3d/toolbar/increase_step.png";
  public static final String DECREASE_STEP = "3d/toolbar/decrease_step.png";

  private NudgeToolbarIcons() {}
}
