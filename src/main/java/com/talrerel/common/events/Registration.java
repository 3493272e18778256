package com.talrerel.common.events;

/**
 * Handle of an observer added to a {@link Listenable}; remove() detaches it.
 */
public interface Registration {
  void remove();
}
