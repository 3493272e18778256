package com.talrerel.common.observable;

import com.talrerel.common.events.Listenable;
import com.talrerel.common.events.Observer;
import com.talrerel.common.events.Registration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Read side of an observable value: the last value, and the observers told of each new one.
 */
public abstract class ObservableValue<T> implements Listenable<T> {
  public T value;
  private final CopyOnWriteArrayList<Observer<T>> observers = new CopyOnWriteArrayList<>();

  public T getValue() {
    return value;
  }

  @Override
  public Registration addObserver(final Observer<T> observer) {
    observers.add(observer);
    return () -> observers.remove(observer);
  }

  /**
   * Tells every observer of the value, without storing it.
   */
  public void notifyObservers(final T data) {
    for (final Observer<T> observer : observers) {
      observer.onChanged(data);
    }
  }
}
