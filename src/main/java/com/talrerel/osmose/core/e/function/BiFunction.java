/*
 * Declares a function taking two arguments and returning one result.
 */
package com.talrerel.osmose.core.e.function;

public interface BiFunction<T1, T2, R> {
    R apply(T1 first, T2 second);
}
