package com.talrerel.osmose.ar.session;

import android.os.Handler;

/**
 * The AR session as the engine uses it (smallest version: the vision/AR area owns this class).
 */
public abstract class ArSession {
  public enum ArState {
    AR_INITIALIZING, AR_SEARCHING, AR_FOLLOWING
  }

  public abstract Handler getEventQueue();
}
