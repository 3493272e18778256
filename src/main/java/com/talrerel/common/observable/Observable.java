package com.talrerel.common.observable;

/**
 * A value that tells its observers each time it is set.
 */
public class Observable<T> extends ObservableValue<T> {
  public void set(final T newValue) {
    value = newValue;
    notifyObservers(newValue);
  }

  public void clear() {
    value = null;
  }
}
