package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.utils.geometry.Vector3;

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
            // Columns: 0 id, 1 name, 4 focal length, 5 sensor height, 6-8 position, 9-12 rotation w, x, y, z.
            return row.moveToNext() ? new ServerCapture(row.getLong(0), row.getString(1),
                    row.getDecimal(4).orNull(), row.getDecimal(5).orNull(),
                    new Vector3(row.getDouble(6), row.getDouble(7), row.getDouble(8)),
                    new Color2((float) row.getDouble(10), (float) row.getDouble(11),
                            (float) row.getDouble(12), (float) row.getDouble(9))) : null;
        } finally {
            row.close();
        }
    }
}
