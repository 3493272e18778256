package com.talrerel.osmose.visualization.gdxengine.command;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.shapes.ScreenshotTask;

/**
 * Trigger a screenshot capture.
 */
public final class ScreenshotCommand extends Command {

  /**
   * screenshot callback. must be set at request time
   */
  public ScreenshotTarget screenshotRequest;

  /**
   * Screenshot command
   */
  public ScreenshotCommand(final SceneEngine context) {
    super(context);

    label = "CmdScreenshot";
    // Not recorded. execute only schedules the capture, so screenshotRequest must be set before
    // the queue flushes this command.
    recorded = false;
  }

  @Override
  public void execute() {
    //prepare the context for the screenshot
    context.renderLoader.screenshotTask = new ScreenshotTask(screenshotRequest);
    context.renderLoader.screenshotPending = true;
  }

  @Override
  public void undo() {
    //NOOP command
  }
}
