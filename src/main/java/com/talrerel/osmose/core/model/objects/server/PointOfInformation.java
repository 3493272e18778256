package com.talrerel.osmose.core.model.objects.server;

import java.io.Serializable;
import java.util.List;

/**
 * A point of information of a catalog: a title and a text shown over the 3D scene, linked to the
 * internal points of the models it applies to.
 */
public class PointOfInformation implements Serializable {

    public final long id;
    public final String name;
    public final String description;
    public final long catalogId;
    public final List<String> internalPois;

    /** In the table's column order. */
    public PointOfInformation(final long id, final String name, final String description,
                              final long catalogId, final List<String> internalPois) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.catalogId = catalogId;
        this.internalPois = internalPois;
    }
}
