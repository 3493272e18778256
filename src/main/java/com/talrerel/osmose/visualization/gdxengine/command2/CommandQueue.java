package com.talrerel.osmose.visualization.gdxengine.command2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.core.exceptions.ErrorReporter;
import com.talrerel.osmose.visualization.gdxengine.util.error.ModelException;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.FurnitureException;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;

import java.io.FileNotFoundException;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Command queue implementation
 */
public final class CommandQueue implements ViewListener {

  /**
   * Command queues: do this, and undo that
   */
  public final LinkedBlockingDeque<Command> pending = new LinkedBlockingDeque<>();
  /**
   * Recorded commands in execution order. undone holds commands for redo and is cleared by each
   * enqueue.
   */
  public final Stack<Command> executed = new Stack<>();
  public final Stack<Command> undone = new Stack<>();
  /**
   * debug flag: log commands execution
   */
  public boolean debug;

  /**
   * Execute pending commands whose delay is over; delayed ones are put back into the queue
   */
  @Override
  public void flush() {
    // put element into copy. If not ready, put back into pending
    final LinkedBlockingDeque<Command> mQueue = new LinkedBlockingDeque<>();

    // Ready commands run and leave the queue. Delayed ones lose one frame and wait in mQueue, so
    // each is seen once per flush. A delay of 2 runs on the third flush. Disabled ready commands
    // are dropped.
    while (!pending.isEmpty()) {
      //fetch from queue
      final Command cmd = pending.removeFirst();

      //check if old enough to execute it now
      if (cmd.delayFrames == 0) {

        //check if enabled for execution
        if (!cmd.disabled) {
          try {
            // Errors already given to an error callback do not reach this catch. A caught failure
            // is reported, and the command is not pushed to executed. Exceptions outside the
            // listed types leave flush.
            cmd.executeAll(debug);
            //push undoable commands to the stack
            if (cmd.recorded) {
              executed.add(cmd);
            }
            if (debug) {
              Gdx.app.debug("DO:", cmd.toString());
            }
          } catch (GdxRuntimeException | FurnitureException | FileNotFoundException |
              AccessoryException | ModelException | PlacementException e) {
            Gdx.app.error("Command Flush", "[DO] error : " + e.getMessage()
                + " on command : " + cmd.toString());
            e.printStackTrace();
            ErrorReporter.report(e);
          }
        }
      } else {
        //delay
        cmd.delayFrames--;
        //queue for later
        mQueue.add(cmd);
      }
    }

    //re-enqueue paused commands
    while (!mQueue.isEmpty()) {
      //take in order and insert into list
      pending.add(mQueue.removeFirst());
    }
  }

  /**
   * Of the view callbacks, only flush does any work.
   */
  @Override
  public void onCreate() {
  }

  @Override
  public void render() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onDispose() {
  }

  @Override
  public void onResize(int width, int height) {
  }
}
