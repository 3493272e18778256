package com.talrerel.osmose.core.utils.functions;

/**
 * Receives a value.
 */
public interface Callback<T> {

    void invoke(T value);
}
