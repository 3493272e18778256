package com.talrerel.osmose.core.model.objects.server;

import java.io.Serializable;

/** A room photo served with the catalog, that a project can be shown in. */
public class ServerCapture implements Serializable {

    private final long id;
    private final String name;

    public ServerCapture(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }
}
