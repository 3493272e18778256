package com.talrerel.osmose.core.e.function;

/**
 * Computes a value from an input, such as whether a document is to be downloaded.
 */
public interface ValueFilter<I, O> {
    O apply(I input);
}
