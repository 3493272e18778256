package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

import com.talrerel.osmose.core.e.geometry.Element2;

import java.io.File;
import java.util.Date;

/** A photo the user took of a room. */
public class UserCapture extends BaseCapture {

    public UserCapture(long id, Optional<Date> date) {
        super(id, date);
    }

    /** A capture not saved yet. */
    public UserCapture() {
        this(-1, Optional.<Date>absent());
    }

    /**
     * A new capture, dated now, from the element the factory saves under a new capture file name: its label
     * is the photo, its position, rotation and scale the camera position, direction and up, its
     * depth the field of view.
     */
    public static UserCapture from(Element2.ElementFactory<Element2> factory) {
        final UserCapture capture = new UserCapture(-1, Optional.of(new Date()));
        capture.fillFrom(factory.create(captureFileName()));
        return capture;
    }

    /** Where the exposure fix writes its result for the photo at this path, before it is kept. */
    public static String temporaryCapturePath(String photoPath) {
        return withSuffix(photoPath, "_tmp");
    }

    /** Where a kept exposure fix of the photo at this path is stored. */
    public static String correctedCapturePath(String photoPath) {
        return withSuffix(photoPath, "_corrected");
    }

    private static String withSuffix(String path, String suffix) {
        final int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf(File.separatorChar)
                ? path.substring(0, dot) + suffix + path.substring(dot)
                : path + suffix;
    }

    /** Puts the camera back to the pose the photo was taken with. */
    public void resetToOriginalCamera() {
        setCameraPosition(getOriginalCameraPosition());
        setCameraDirection(getOriginalCameraDirection());
        setCameraUp(getOriginalCameraUp());
    }

    @Override
    public CaptureType type() {
        return CaptureType.USER;
    }
}
