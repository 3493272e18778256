package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.e.geometry.Element2;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.utils.geometry.Vector3;

import java.io.Serializable;
import java.util.Date;

/**
 * A photo the furniture is shown in, with the camera it was taken with (the current pose and the
 * original one) and the mask drawn over it. An id of -1 means the capture is not saved yet.
 */
public abstract class BaseCapture implements Serializable, Capture {

    private long id;
    private final Optional<Date> date;
    private Optional<String> photo = Optional.absent();
    private Optional<String> originalPhoto = Optional.absent();
    private Optional<String> photoToDelete = Optional.absent();
    private double fov;
    private Optional<Float> focalLength = Optional.absent();
    private Optional<Float> sensorSize = Optional.absent();
    private Vector3 cameraPosition = new Vector3(0, 0, 0);
    private Vector3 cameraDirection = new Vector3(0, 0, -1);
    private Vector3 cameraUp = new Vector3(0, 1, 0);
    private Vector3 originalCameraPosition = cameraPosition;
    private Vector3 originalCameraDirection = cameraDirection;
    private Vector3 originalCameraUp = cameraUp;
    private final Mask mask = new Mask();

    protected BaseCapture(long id, Optional<Date> date) {
        this.id = id;
        this.date = date;
    }

    public abstract CaptureType type();

    public long id() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Optional<Date> date() {
        return date;
    }

    public Optional<String> getPhoto() {
        return photo;
    }

    public void setPhoto(Optional<String> photo) {
        this.photo = photo;
    }

    public Optional<String> getOriginalPhoto() {
        return originalPhoto;
    }

    public void setOriginalPhoto(Optional<String> originalPhoto) {
        this.originalPhoto = originalPhoto;
    }

    /** The corrected photo, else the original one. */
    @Override
    public Optional<String> photoToDisplay() {
        return photo.isPresent() ? photo : originalPhoto;
    }

    public Optional<String> photoToDelete() {
        return photoToDelete;
    }

    public void setPhotoToDelete(Optional<String> photoToDelete) {
        this.photoToDelete = photoToDelete;
    }

    public double getFov() {
        return fov;
    }

    public void setFov(double fov) {
        this.fov = fov;
    }

    public Optional<Float> focalLength() {
        return focalLength;
    }

    public void setFocalLength(float focalLength) {
        this.focalLength = Optional.of(focalLength);
    }

    public Optional<Float> sensorSize() {
        return sensorSize;
    }

    public void setSensorSize(float sensorSize) {
        this.sensorSize = Optional.of(sensorSize);
    }

    public Vector3 getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(Vector3 cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public Vector3 getCameraDirection() {
        return cameraDirection;
    }

    public void setCameraDirection(Vector3 cameraDirection) {
        this.cameraDirection = cameraDirection;
    }

    public Vector3 getCameraUp() {
        return cameraUp;
    }

    public void setCameraUp(Vector3 cameraUp) {
        this.cameraUp = cameraUp;
    }

    public Vector3 getOriginalCameraPosition() {
        return originalCameraPosition;
    }

    public void setOriginalCameraPosition(Vector3 originalCameraPosition) {
        this.originalCameraPosition = originalCameraPosition;
    }

    public Vector3 getOriginalCameraDirection() {
        return originalCameraDirection;
    }

    public void setOriginalCameraDirection(Vector3 originalCameraDirection) {
        this.originalCameraDirection = originalCameraDirection;
    }

    public Vector3 getOriginalCameraUp() {
        return originalCameraUp;
    }

    public void setOriginalCameraUp(Vector3 originalCameraUp) {
        this.originalCameraUp = originalCameraUp;
    }

    /* The camera as the 3D side hands it: single precision vectors. */

    public void setCameraPosition(Vector3f cameraPosition) {
        setCameraPosition(toVector3(cameraPosition));
    }

    public void setCameraDirection(Vector3f cameraDirection) {
        setCameraDirection(toVector3(cameraDirection));
    }

    public void setCameraUp(Vector3f cameraUp) {
        setCameraUp(toVector3(cameraUp));
    }

    public void setOriginalCameraPosition(Vector3f originalCameraPosition) {
        setOriginalCameraPosition(toVector3(originalCameraPosition));
    }

    public void setOriginalCameraDirection(Vector3f originalCameraDirection) {
        setOriginalCameraDirection(toVector3(originalCameraDirection));
    }

    public void setOriginalCameraUp(Vector3f originalCameraUp) {
        setOriginalCameraUp(toVector3(originalCameraUp));
    }

    private static Vector3 toVector3(Vector3f vector) {
        return new Vector3(vector.x, vector.y, vector.z);
    }

    /** The 3D mode that shows a capture of this kind. */
    public Mode3d associated3dMode() {
        return type() == CaptureType.WHITEPAGE ? Mode3d.FREEZE_WHITE_PAGE : Mode3d.FREEZE;
    }

    /** A new name for a capture photo file: "capture_" and the time. */
    public static String captureFileName() {
        return "capture_" + Comparisons.timestampedName();
    }

    /** Makes target stand for the same saved capture (its id), with its photos, camera and mask; its date stays its own. */
    public void copyIn(BaseCapture target) {
        target.id = id;
        target.photo = photo;
        target.originalPhoto = originalPhoto;
        target.photoToDelete = photoToDelete;
        target.fov = fov;
        target.focalLength = focalLength;
        target.sensorSize = sensorSize;
        target.cameraPosition = cameraPosition;
        target.cameraDirection = cameraDirection;
        target.cameraUp = cameraUp;
        target.originalCameraPosition = originalCameraPosition;
        target.originalCameraDirection = originalCameraDirection;
        target.originalCameraUp = originalCameraUp;
        target.mask.maskAsImage = mask.maskAsImage;
        target.mask.maskAsString = mask.maskAsString;
        target.mask.setId(mask.id());
    }

    /**
     * Puts the photo and the camera of a saved element into this new capture: the photo taken is its
     * original photo (its photo is the exposure fix of it, none yet).
     */
    void fillFrom(Element2 element) {
        setOriginalPhoto(Optional.fromNullable(element.label));
        setCameraPosition(element.position);
        setOriginalCameraPosition(element.position);
        setCameraDirection(element.rotation);
        setOriginalCameraDirection(element.rotation);
        setCameraUp(element.scale);
        setOriginalCameraUp(element.scale);
        setFov(element.depth);
    }

    public Mask mask() {
        return mask;
    }

    /** The kinds of capture, each stored in its own tables. */
    public enum CaptureType {
        USER, WHITEPAGE
    }

    /**
     * The mask drawn over a capture: its image file and its outline as text. It is valid when
     * both are present. An id of 0 or less means it is not saved yet.
     */
    public static final class Mask implements Serializable {

        public Optional<String> maskAsImage = Optional.absent();
        public Optional<String> maskAsString = Optional.absent();
        private long id;

        public boolean isValid() {
            return maskAsImage.isPresent() && maskAsString.isPresent();
        }

        public long id() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /** Forgets the image and the outline; the id stays. */
        public void cleanMask() {
            maskAsImage = Optional.absent();
            maskAsString = Optional.absent();
        }

        public void setMask(Optional<String> image, String outline) {
            maskAsImage = image;
            maskAsString = Optional.fromNullable(outline);
        }
    }
}
