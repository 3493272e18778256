package com.talrerel.osmose.core.model.objects.server;

import java.util.List;

/**
 * The ids the server removed from one table.
 */
public class Removable {

    public final List<Long> ids;

    public Removable(final List<Long> ids) {
        this.ids = ids;
    }
}
