/*
 * Describes a placeable element with a label, depth, position, rotation and scale, plus optional
 * size limits; ElementFactory builds a chosen subtype from a name.
 */
package com.talrerel.osmose.core.e.geometry;

import com.google.common.base.Optional;

import java.io.Serializable;

/**
 * Element with a position, rotation and scale, and optional size bounds.
 */
public class Element2 implements Serializable {
    public String label;

    public float depth;

    public Vector3f position, rotation, scale;

    public Optional<Float> minSize, maxSize;

    /**
     * All three vectors start at zero, scale included; label, minSize and maxSize stay null and
     * depth stays 0.
     */
    public Element2() {
        this.position = new Vector3f(0, 0, 0);
        this.rotation = new Vector3f(0, 0, 0);
        this.scale = new Vector3f(0, 0, 0);
    }

    public interface ElementFactory<T extends Element2> {
        T create(String name);
    }
}
