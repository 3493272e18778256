package com.talrerel.utils.events;

import com.talrerel.common.observable.Observable;

/**
 * A stream of events: each emitted event becomes the current value and reaches the observers.
 */
public class EventStream<T> extends Observable<T> {
  public void emit(final T event) {
    set(event);
  }
}
