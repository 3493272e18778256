package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.e.geometry.Point2i;

import java.io.Serializable;

/**
 * A point of information placed on a trend's photo.
 */
public class PhotoPointOfInformation implements Serializable {

    public final Long id;
    public final Long x;
    public final Long y;
    public final Long furnitureId;
    public final Long trendId;

    /** In the table's column order. */
    public PhotoPointOfInformation(final Long id, final Long x, final Long y,
                                   final Long furnitureId, final Long trendId) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.furnitureId = furnitureId;
        this.trendId = trendId;
    }

    /** The id, as the key of the point on its photo. */
    public long getFurnitureId() {
        return furnitureId;
    }

    public int getId() {
        return id.intValue();
    }

    /** Where the point sits, in pixels of the photo. */
    public Point2i getLocation() {
        return new Point2i(x.intValue(), y.intValue());
    }
}
