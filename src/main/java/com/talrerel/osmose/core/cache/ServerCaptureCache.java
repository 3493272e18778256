package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

/** The server captures of the catalog cache, read by id. */
public final class ServerCaptureCache extends AbstractCache {

    public ServerCaptureCache(CacheContext context) {
        super(context);
    }

    /** The server capture with the id; null when the catalog has none. */
    public ServerCapture find(Long id) {
        final QueryResult row = context.database.serverCaptures()
                .findCaptures(Optional.of(id), Optional.absent(), SortingOrder.DEFAULT);
        try {
            return row.moveToNext() ? new ServerCapture(row.getLong(0), row.getString(1)) : null;
        } finally {
            row.close();
        }
    }
}
