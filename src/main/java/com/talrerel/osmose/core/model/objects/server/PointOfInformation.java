/*
 * Immutable record of a point of information that belongs to a catalog, holding its name, its
 * description and the list of its placements on trend photos.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.io.Serializable;
import java.util.List;

/**
 * A point of information of a catalog, shown in the 3D view.
 */
public class PointOfInformation implements Serializable {

    private final long id;
    private final String name;
    private final String description;
    private final long catalogId;
    /**
     * Stored exactly as passed, with no copy, so changes the caller makes to this list show
     * through photos().
     */
    private final List<PhotoPointOfInformation> photos;

    public PointOfInformation(final long id, final String name, final String description,
                              final long catalogId, final List<PhotoPointOfInformation> photos) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.catalogId = catalogId;
        this.photos = photos;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public long catalogId() {
        return catalogId;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this point's photos.
     */
    public List<PhotoPointOfInformation> photos() {
        return photos;
    }
}
