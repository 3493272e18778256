package com.talrerel.common.events;

/**
 * Source of values that observers can follow.
 */
public interface Listenable<T> {
  Registration addObserver(Observer<T> observer);
}
