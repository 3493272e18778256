package com.talrerel.common.observer;

/**
 * Receives untyped state changes.
 */
public interface Observer {
  void update(Object data);
}
