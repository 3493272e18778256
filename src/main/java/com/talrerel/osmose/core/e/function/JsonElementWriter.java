package com.talrerel.osmose.core.e.function;

/**
 * Writes one element of type T with the given writer.
 */
public interface JsonElementWriter<W, T> {
    void accept(W writer, T element);
}
