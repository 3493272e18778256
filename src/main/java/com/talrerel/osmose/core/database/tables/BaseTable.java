package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.CacheLoader;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;

import java.io.File;
import java.util.List;

/**
 * Each subclass owns one table and can clear the cache tied to its handle.
 */
public abstract class BaseTable implements CacheLoader {
    public final DatabaseCache database;
    private final CacheContext.CacheHandle handle;

    BaseTable(DatabaseCache database, CacheContext.CacheHandle handle) {
        this.database = database;
        this.handle = handle;
    }

    protected abstract void dropTable(boolean cascade);

    @Override
    public List<File> getFilesForIds(List<Long> articleIds) {
        return Lists.newArrayList();
    }

    /**
     * Drops first, then clears the cache for this handle, so no later read gets rows cached before
     * the drop.
     */
    public final void reset(boolean cascade) {
        dropTable(cascade);
        refresh();
    }

    /**
     * Drops the removed objects from what the table holds besides its rows: nothing here, the rows
     * themselves are deleted by the sync. Returns the removed ids.
     */
    public List<Long> removeObjects(List<Long> ids) {
        return ids;
    }

    /** After a removal, the cache tied to this table reads its rows again. */
    public void onObjectsRemoved() {
        refresh();
    }

    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public final void refresh() {
        // A null handle means no cache is tied to this table, and refresh does nothing.
        if (handle != null) {
            CacheContext.getCache(handle).clear();
        }
    }
}
