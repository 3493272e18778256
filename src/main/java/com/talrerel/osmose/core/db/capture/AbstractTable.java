/*
 * Base of the classes that each own a group of tables: subclasses create and clear their tables
 * and run statements through the helper they receive.
 */
package com.talrerel.osmose.core.db.capture;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.database.DatabaseHelper;

/**
 * A group of tables of the local database.
 */
public abstract class AbstractTable {

    protected final DatabaseHelper database;
    /**
     * Same object as database; both fields are set from the one argument.
     */
    protected final DatabaseHelper helper;
    protected final CacheContext.CacheHandle cacheHandle;

    AbstractTable(DatabaseHelper database, CacheContext.CacheHandle cacheHandle) {
        this.database = database;
        this.helper = database;
        this.cacheHandle = cacheHandle;
    }

    abstract void createTables();

    abstract void clearTables();
}
