package com.talrerel.osmose.core.cache;

/**
 * An in-memory cache over the databases, emptied when its tables change.
 */
public abstract class AbstractCache {

    protected final CacheContext context;

    protected AbstractCache(CacheContext context) {
        this.context = context;
    }

    public void clear() {
    }

    public void reset() {
    }
}
