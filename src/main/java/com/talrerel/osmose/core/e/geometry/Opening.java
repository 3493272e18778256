/*
 * Adds a name to Element2; OpeningFactory narrows the factory to Opening types.
 */
package com.talrerel.osmose.core.e.geometry;

/**
 * Named element.
 */
public final class Opening extends Element2 {
    public String name;

    public interface OpeningFactory<T extends Opening> extends ElementFactory<T> {
    }
}
