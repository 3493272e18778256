package com.talrerel.osmose.core.utils.geometry;

import java.io.Serializable;

/** A point or direction in 3D, its coordinates being a (x), b (y) and c (z). */
public final class Vector3 implements Serializable {

    public final double a;
    public final double b;
    public final double c;

    public Vector3(double a, double b, double c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
