package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.utils.geometry.Vector3;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A room photo served with the catalog, that a project can be shown in, with the camera it was
 * taken with: its focal length and sensor height, its position, and its rotation as a quaternion
 * (x, y, z, w in red, green, blue, alpha).
 */
public class ServerCapture implements Serializable, Capture {

    private final long id;
    private final String name;
    private final BigDecimal focalLength;
    private final BigDecimal sensorHeight;
    private final Vector3 position;
    private final Color2 rotation;
    private Optional<Photo> photo = Optional.absent();

    public ServerCapture(long id, String name, BigDecimal focalLength, BigDecimal sensorHeight,
                         Vector3 position, Color2 rotation) {
        this.id = id;
        this.name = name;
        this.focalLength = focalLength;
        this.sensorHeight = sensorHeight;
        this.position = position;
        this.rotation = rotation;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public BigDecimal focalLength() {
        return focalLength;
    }

    public BigDecimal sensorHeight() {
        return sensorHeight;
    }

    public Vector3 position() {
        return position;
    }

    public Color2 rotation() {
        return rotation;
    }

    public Optional<Photo> photo() {
        return photo;
    }

    public void setPhoto(Optional<Photo> photo) {
        this.photo = photo;
    }

    /** The cache file of the photo's document. */
    @Override
    public Optional<String> photoToDisplay() {
        return photo.isPresent()
                ? Optional.fromNullable(FileCache.resolveDocumentPath(photo.get().asDocument()))
                : Optional.<String>absent();
    }
}
