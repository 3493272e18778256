package com.talrerel.osmose.core.e.function;

/**
 * Takes a value and returns nothing, such as an error handler.
 *
 * @param <T> the value type
 */
public interface Transform<T> {

    void apply(T value);
}
