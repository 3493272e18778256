package com.talrerel.osmose.core.utils.data;

import com.talrerel.osmose.core.e.geometry.Vector3f;

import java.io.Serializable;

/**
 * Where the user moved a configuration in the scene: its position and rotation.
 */
public final class Transform implements Serializable {

    public final Vector3f position;
    public final Rotation rotation;

    public Transform(final Vector3f position, final Rotation rotation) {
        this.position = position;
        this.rotation = rotation;
    }
}
