/*
 * Builds engine commands, fills in their fields and callbacks, and puts each one on the pending
 * deque of the shared CommandQueue, where a later flush runs it. The context field must be set
 * before any create method is called, since every command here takes it in its constructor. Every
 * enqueue empties the undone stack, so adding a new command discards any redo history.
 */
package com.talrerel.osmose.visualization.gdxengine.command2;

import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.annotations.GwtIncompatible;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands.ErrorCallback;
import com.talrerel.osmose.visualization.gdxengine.command.AnimateLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.command.ConfigPOICommand;
import com.talrerel.osmose.visualization.gdxengine.command.ResetCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.command.ScreenshotCommand;
import com.talrerel.osmose.visualization.gdxengine.command.WhitePageLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Factory for command creation. All creator methods enqueue the command and return a reference
 * to it.
 */
public final class CommandFactory {
  /*****
   * INITIALIZATION
   */
  public final CommandQueue queue;
  /**
   * Static slot for a shared factory; nothing in this class assigns it.
   */
  public static CommandFactory instance;
  /*
   * reference to the engine (data access)
   */
  public SceneEngine context;

  public CommandFactory(final CommandQueue commands) {
    queue = commands;
  }

  /**
   * queue access: enqueue the command and clear the undone stack
   */
  public final void enqueue(final Command command) {
    queue.pending.add(command);
    queue.undone.clear();
  }

  /*****
   * COMMANDS CREATOR
   */
  public final Command createTransition(final boolean open, final float duration) {
    AnimateLoadCommand command = new AnimateLoadCommand(context);
    command.open = open;
    // An opening transition runs at the next flush. A closing one waits: flush decrements
    // delayFrames from 5 down to 0 over five flushes and runs it on the sixth.
    command.delayFrames = open ? 0 : 5;
    command.duration = duration;
    enqueue(command);

    // The scene refresh happens now, when the command is created, not when it later runs, and only
    // if a viewer exists.
    if (context.viewer != null) {
      context.scene.refresh();
    }
    return command;
  }

  public final Command createResetCamera() {
    ResetCameraCommand command = new ResetCameraCommand(context);
    command.animate = true;
    // With no error callback, an exception from execute is rethrown by executeAll, then logged and
    // reported by CommandQueue.flush.
    command.setCallbacks(null, null);
    enqueue(command);
    return command;
  }

  @GwtIncompatible
  public final Command createScreenshot(
      final ErrorCallback exception, final ScreenshotTarget screenshotCallback) {

    final ScreenshotCommand command = new ScreenshotCommand(context);
    command.screenshotRequest = screenshotCallback;
    command.setCallbacks(null, exception);
    enqueue(command);
    return command;
  }

  public final Command createFurnitureCommand(
      final ErrorCallback errorCallback, final long furnitureId, final boolean visible) {

    final ConfigPOICommand command = new ConfigPOICommand(context);
    command.poiId = furnitureId;
    command.enabled = visible;
    command.setCallbacks(null, errorCallback);
    enqueue(command);
    return command;
  }

  public final Command createTextureCommand(Pixmap pixmap, String name) {

    WhitePageLoadCommand cmdTexture = new WhitePageLoadCommand(context);

    cmdTexture.pixmap = pixmap;
    cmdTexture.pageName = name;
    cmdTexture.setCallbacks(null, null);
    enqueue(cmdTexture);
    return cmdTexture;
  }
}
