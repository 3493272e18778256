/*
 * Reads server captures from the catalog cache, either one by id or all those linked to a set of
 * categories. Both paths go through read, which runs the capture query and builds each capture's
 * data, lens values, position and rotation from the row. After the result is closed, read loads
 * the photos of the whole list.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.utils.geometry.Vector3;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server captures of the catalog cache, read by id or by category, each with its photo. */
public final class ServerCaptureCache extends AbstractCache {

    public ServerCaptureCache(CacheContext context) {
        super(context);
    }

    /** The server capture with the id; null when the catalog has none. */
    public ServerCapture find(Long id) {
        // Queries by id only. With no categories given, each capture gets no parent, and the list
        // holds at most what the query returns for that id.
        final List<ServerCapture> found = read(Optional.of(id), Optional.<Map<Long, Category>>absent(), SortingOrder.DEFAULT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The captures linked to the categories, in their catalog's capture order. */
    public Flowable<ServerCapture> forCategories(Collection<Category> categories) {
        // An empty collection returns at once, because the sort order is taken from the first
        // category below.
        if (categories.isEmpty()) {
            return Flowable.empty();
        }
        final Map<Long, Category> byId = new HashMap<>();
        for (Category category : categories) {
            byId.put(category.id(), category);
        }
        // The order comes from the catalog of the first category only.
        final SortingOrder order = categories.iterator().next().catalog().sorting().serverCaptures;
        // defer postpones the query until subscription, and subscribeOn runs it on the io
        // scheduler rather than on the caller's thread.
        return Flowable.defer(() -> Flowable.fromIterable(read(Optional.<Long>absent(), Optional.of(byId), order)))
                .subscribeOn(Schedulers.io());
    }

    private List<ServerCapture> read(Optional<Long> id, Optional<Map<Long, Category>> categories, SortingOrder order) {
        // Only the category ids go to the query; the map is kept to resolve each row's parent.
        final QueryResult row = context.database.serverCaptures().findCaptures(id,
                categories.isPresent() ? Optional.of(categories.get().keySet()) : Optional.absent(), order);
        final List<ServerCapture> captures = new ArrayList<>();
        try {
            // Columns: 0 id, 1 name, 3 catalog id, 4 focal length, 5 sensor height, 6-8 position,
            // 9-12 rotation w, x, y, z, 13 position in the list, 14 category id (-1 without categories).
            while (row.moveToNext()) {
                final CategoryChild.CategoryChildTempData data = new CategoryChild.CategoryChildTempData();
                data.id = row.getLong(0);
                data.name = row.getString(1);
                data.catalog = context.getCatalog(row.getLong(3));
                data.position = row.getLong(13);
                // The parent is looked up by the row's category id. A category id missing from the
                // map, such as -1, gives an absent parent.
                data.parent = categories.isPresent() ? Optional.fromNullable(categories.get().get(row.getLong(14)))
                        : Optional.<Category>absent();
                // The rotation is handed to Color2 as x, y and z from columns 10–12, with w from
                // column 9 as the last argument. Lens values that are absent become null.
                captures.add(new ServerCapture(data, row.getDecimal(4).orNull(), row.getDecimal(5).orNull(),
                        new Vector3(row.getDouble(6), row.getDouble(7), row.getDouble(8)),
                        new Color2((float) row.getDouble(10), (float) row.getDouble(11),
                                (float) row.getDouble(12), (float) row.getDouble(9))));
            }
        } finally {
            row.close();
        }
        // Photos are loaded for the whole list at once, after the query result is closed.
        context.loadPhotos(captures);
        return captures;
    }
}
