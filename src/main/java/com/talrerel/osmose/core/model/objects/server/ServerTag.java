package com.talrerel.osmose.core.model.objects.server;

/**
 * A tag of the catalog, put on shades by the server.
 */
public class ServerTag {

    private final long id;
    private final String name;
    private final Catalog catalog;
    private final int position;

    public ServerTag(final long id, final String name, final Catalog catalog, final int position) {
        this.id = id;
        this.name = name;
        this.catalog = catalog;
        this.position = position;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public Catalog catalog() {
        return catalog;
    }

    public int position() {
        return position;
    }
}
