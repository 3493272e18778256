package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * A photo of a white page, with the camera it was taken with.
 */
public class WhitePageCapture implements Serializable {

    private final Optional<String> photo;
    private final Optional<Float> focalLength;
    private final Optional<Float> sensorSize;

    public WhitePageCapture(final Optional<String> photo, final Optional<Float> focalLength, final Optional<Float> sensorSize) {
        this.photo = photo;
        this.focalLength = focalLength;
        this.sensorSize = sensorSize;
    }

    public Optional<String> photoToDisplay() {
        return photo;
    }

    public Optional<Float> focalLength() {
        return focalLength;
    }

    public Optional<Float> sensorSize() {
        return sensorSize;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof WhitePageCapture
            && Comparisons.equal(((WhitePageCapture) other).photo, photo)
            && Comparisons.equal(((WhitePageCapture) other).focalLength, focalLength)
            && Comparisons.equal(((WhitePageCapture) other).sensorSize, sensorSize);
    }

    @Override
    public int hashCode() {
        return Comparisons.hash(Comparisons.hash(Comparisons.hash(0, photo), focalLength), sensorSize);
    }
}
