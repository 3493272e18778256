package com.talrerel.osmose.ar.session;

/**
 * An action deferred until the AR state allows it (smallest version: the vision/AR area owns
 * this class).
 */
public interface ArData {
  void run();
}
