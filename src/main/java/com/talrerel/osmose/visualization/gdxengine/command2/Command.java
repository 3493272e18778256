package com.talrerel.osmose.visualization.gdxengine.command2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands.CompletionCallback;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands.ErrorCallback;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.util.error.ModelException;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.FurnitureException;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

import java.io.FileNotFoundException;

/**
 * Base class for all commands.
 */
public abstract class Command {
  /*
   * List of commands to execute sequentially
   * one command undo will undo all subcommands
   */
  public final Array<Command> subCommands = new Array<>();
  /*
   * disabled flag.
   * if true, it wont be executed
   */
  boolean disabled;
  /*****
   * COMMAND MANAGEMENT OPTIONS
   */
  /*
   * Optional text identifier
   */
  public String label = "";
  /*
   * reference to the engine (data access)
   */
  public final SceneEngine context;
  /*
   * number of queue flushes to wait before execution
   * 0 means executed at the next flush
   */
  public int delayFrames;
  /*
   * Commands can be undone and redone, or not
   * By default all commands are logged undoable, but it can be turned off
   */
  public boolean recorded = true;
  /*
   * success callback
   */
  private CompletionCallback onDone;
  /*
   * error callback
   */
  private ErrorCallback onError;

  /**
   * Subclasses overwrite this placeholder label.
   */
  public Command(final SceneEngine context) {
    this.context = context;
    this.label = "abstract";
  }

  /**
   * Execution pattern
   * Execute the command without exceptions safety
   */
  public abstract void execute() throws FurnitureException, AccessoryException, ModelException,
      PlacementException, FileNotFoundException;

  /**
   * Also need to execute subcommands.
   * Exceptions go to the error callback if one is set, else they are rethrown
   */
  public final void executeAll(boolean logging) throws FurnitureException, AccessoryException,
      ModelException, PlacementException, FileNotFoundException {
    // The command's own execute runs first, then the enabled subcommands in order. A throw stops
    // the remaining subcommands. Only subcommands are logged here.
    try {
      execute();

      for (final Command command : subCommands) {
        if (!command.disabled) {
          command.execute();
          if (logging) {
            command.logExecution();
          }
        }
      }

      // success callback
      if (onDone != null) {
        // The callback is cleared after it fires, so it runs at most once per setCallbacks.
        onDone.onComplete();
        onDone = null;
      }
    } catch (Exception e) {
      // inform that errors happened
      if (onError != null) {
        // With an error callback, the exception is consumed, and a recorded command is undone with
        // all its subcommands. Without one, the exception reaches the caller.
        onError.onError(e);
        onError = null;
        // leave normal execution path
        if (recorded) {
          undoAll(true);
        }
      } else {
        throw e;
      }
    }
  }

  /**
   * Also need to undo subcommands
   * this will also prevent exceptions to be propagated
   */
  public final void undoAll(boolean logging) {
    // Each undo is guarded on its own, so one failure does not stop the rest. Subcommands are
    // undone in execution order, disabled ones included.
    try {
      undo();
    } catch (Exception e) {
      Gdx.app.error("Cancel", e.getMessage());
    }

    for (final Command command : subCommands) {
      try {
        command.undo();
      } catch (Exception e) {
        Gdx.app.error("Cancel", e.getMessage());
      }

      if (logging) {
        command.logExecution();
      }
    }
  }

  /**
   * Revert execution pattern.
   */
  public abstract void undo();

  /**
   * Logging
   */
  @Override
  public String toString() {
    return "Command : " + label;
  }

  private void logExecution() {
    // "[D]" marks a disabled command in the log.
    Gdx.app.log("INFO", toString() + (disabled ? "[D]" : ""));
  }

  /**
   * Both callbacks are replaced together; null disables either one.
   */
  public final void setCallbacks(CompletionCallback success, ErrorCallback error) {
    onDone = success;
    onError = error;
  }
}
