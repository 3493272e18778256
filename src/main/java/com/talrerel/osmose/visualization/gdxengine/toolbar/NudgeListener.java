/*
 * Callbacks the toolbars fire: nudge presses carrying the scene2d button code, and choices of
 * selection mode.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

public interface NudgeListener {
  boolean onDecrease(int button);

  boolean onIncrease(int button);

  boolean onDecreaseStep(int button);

  boolean onIncreaseStep(int button);

  void selectRotate();

  void selectUp();

  void selectMove();
}
