package com.talrerel.osmose.core.model.objects.server;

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
}
