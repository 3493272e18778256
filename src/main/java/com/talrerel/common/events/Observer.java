package com.talrerel.common.events;

/**
 * Receives each value a {@link Listenable} publishes.
 */
public interface Observer<T> {
  void onChanged(T value);
}
