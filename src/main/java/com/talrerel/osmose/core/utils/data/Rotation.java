package com.talrerel.osmose.core.utils.data;

import java.io.Serializable;

/**
 * A rotation as a quaternion (x, y, z, w).
 */
public final class Rotation implements Serializable {

    public final float x;
    public final float y;
    public final float z;
    public final float w;

    public Rotation(final float x, final float y, final float z, final float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
