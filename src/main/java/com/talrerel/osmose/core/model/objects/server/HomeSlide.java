/*
 * Abstract base of home screen slides that holds an id and a position, while each subclass gives
 * its own slide type. The photo comes from the PhotoableSingle contract: it starts absent and is
 * attached after construction through setPhoto.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;

import java.io.Serializable;

/**
 * A slide of the home screen, shown with its photo.
 */
public abstract class HomeSlide implements PhotoableSingle, Serializable {

    private final long id;
    private final long position;
    /**
     * Absent until setPhoto runs, so callers must expect no photo.
     */
    private Optional<Photo> photo = Optional.absent();

    protected HomeSlide(final long id, final long position) {
        this.id = id;
        this.position = position;
    }

    public long id() {
        return id;
    }

    public long position() {
        return position;
    }

    public abstract HomeSlideType getType();

    @Override
    public Optional<Photo> photo() {
        return photo;
    }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }
}
