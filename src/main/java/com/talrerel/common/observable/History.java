package com.talrerel.common.observable;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that keeps every pushed state in order; the last one is the current value.
 */
public class History<T> extends ObservableValue<T> {
  public final List<T> values = new ArrayList<>();

  public History() {
  }

  public History(final T initial) {
    push(initial);
  }

  public void push(final T state) {
    values.add(state);
    value = state;
    notifyObservers(state);
  }

  public void clear() {
    values.clear();
    value = null;
  }
}
