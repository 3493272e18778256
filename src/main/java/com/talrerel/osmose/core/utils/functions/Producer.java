package com.talrerel.osmose.core.utils.functions;

/**
 * Gives a value when called.
 */
public interface Producer<T> {

    T call();
}
