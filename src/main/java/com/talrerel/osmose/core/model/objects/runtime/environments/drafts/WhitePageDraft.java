/*
 * Holds an editable white page that is not yet a saved capture: a photo path, an optional link to
 * the capture it came from, two camera vectors and a set of white page points. Linking a capture
 * copies its photo and camera values into the draft, clear resets everything, and copyIn writes
 * the whole state into another draft. Equality and hashing cover all five pieces of state, while
 * ordering and emptiness look only at the photo. Creating a project from a draft is refused, so it
 * has to become a capture first.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.drafts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.e.geometry.Vector2f;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentInterface;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.Comparisons;

/**
 * A {@link EnvironmentInterface} implementation specialized to manage a set of {@link WhitePagePoints}.
 */
public class WhitePageDraft implements EnvironmentInterface<WhitePageDraft> {
    /**
     * Owned by this draft; copyIn writes its content into the target's own points instead of
     * sharing the instance.
     */
    private final WhitePagePoints points;
    /**
     * Final and changed in place by setCameraInfo, clear and copyIn, so the getters hand out these
     * same live instances.
     */
    private final Vector2f focalLength, sensorSize;
    private Optional<WhitePageCapture> linkedCapture;
    private Optional<String> capturePhoto;


    public WhitePageDraft() {
        // Both start absent, so a new draft reports isEmpty until a photo is set.
        this.linkedCapture = Optional.absent();
        this.capturePhoto = Optional.absent();
        this.points = new WhitePagePoints();
        this.focalLength = new Vector2f();
        this.sensorSize = new Vector2f();
    }


    /**
     * Links this draft to a capture. If the capture is present, its photo and camera info are taken over.
     * @param source Capture to link.
     */
    public final void setLinkedCapture(final Optional<WhitePageCapture> source) {
        // An absent source only drops the link; the photo and camera values set earlier stay as
        // they are.
        linkedCapture = source;
        if (linkedCapture.isPresent()) {
            // The capture's photo is unwrapped with get, so a linked capture is expected to have a
            // photo to display.
            setPhoto(source.get().photoToDisplay().get());
            // Missing capture values become 0, and each scalar fills both components, e.g. focal
            // 35 gives (35, 35).
            final float focal = source.get().focalLength().or(0f);
            final float sensor = source.get().sensorSize().or(0f);
            setCameraInfo(new Vector2f(focal, focal), new Vector2f(sensor, sensor));
        }
    }


    /**
     * @param value The path of the photo associated to this white page.
     */
    public final void setPhoto(final String value) {
        capturePhoto = Optional.of(value);
    }


    /**
     * Set the camera's characteristics.
     * @param focalLength Camera focal length.
     * @param sensorSize  Camera sensor size.
     */
    public final void setCameraInfo(final Vector2f focalLength, final Vector2f sensorSize) {
        // Components are copied, so later changes to the caller's vectors do not reach this draft.
        this.focalLength.set(focalLength.x, focalLength.y);
        this.sensorSize.set(sensorSize.x, sensorSize.y);
    }


    /**
     * @return The draft's {@link WhitePageDraft#linkedCapture} if exists, and absent otherwise.
     */
    public final Optional<WhitePageCapture> linkedCapture() {
        return linkedCapture;
    }


    public Vector2f focalLength() {
        return focalLength;
    }


    public Vector2f sensorSize() {
        return sensorSize;
    }

    @Override
    public void clear() {
        linkedCapture = Optional.absent();
        capturePhoto = Optional.absent();
        focalLength.set(0f, 0f);
        sensorSize.set(0f, 0f);
        points.clear();
    }


    @Override
    public void removeAllIds() {
    }


    @Override
    public void prepareForCreation(final boolean asProject) {
        throw new UnsupportedOperationException("This is a white page draft and should not be used to create a project. Convert it to a white page capture before saving it.");
    }


    @Override
    public void copyIn(final WhitePageDraft target) {
        // The Optionals are shared by reference, while points and vectors are written into the
        // target's own instances.
        target.linkedCapture = linkedCapture;
        target.capturePhoto = capturePhoto;
        points.copyIn(target.points);
        target.focalLength.set(focalLength.x, focalLength.y);
        target.sensorSize.set(sensorSize.x, sensorSize.y);
    }


    @Override
    public boolean isEmpty() {
        // Only the photo decides emptiness; points and camera values are not looked at.
        return !capturePhoto.isPresent();
    }


    @Override
    public Optional<String> mainPhoto() {
        return capturePhoto;
    }


    @Override
    public boolean environmentEquals(final WhitePageDraft that) {
        return Comparisons.equal(capturePhoto, that.capturePhoto)
            && Comparisons.equal(linkedCapture, that.linkedCapture)
            && Comparisons.equal(focalLength, that.focalLength)
            && Comparisons.equal(sensorSize, that.sensorSize)
            && Comparisons.equal(points, that.points);
    }


    @Override
    public int environmentHashCode() {
        // Folds the same five fields that environmentEquals compares, in the same order, starting
        // from 0.
        return Comparisons.hash(Comparisons.hash(Comparisons.hash(Comparisons.hash(Comparisons.hash(0, capturePhoto), linkedCapture), focalLength), sensorSize), points);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain draft.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WhitePageDraft that = (WhitePageDraft) o;

        return environmentEquals(that);
    }


    @Override
    public int hashCode() {
        return environmentHashCode();
    }


    @Override
    public int compareTo(final WhitePageDraft that) {
        // Orders drafts by photo path alone; points, link and camera values play no part.
        return Comparisons.compareOptionals(capturePhoto, that.capturePhoto);
    }
}
