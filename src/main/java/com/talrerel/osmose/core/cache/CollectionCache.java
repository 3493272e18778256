package com.talrerel.osmose.core.cache;

/** {@link AbstractCache} for the collections table, reached through its context's queries. */
public final class CollectionCache extends AbstractCache {

    public CollectionCache(CacheContext context) {
        super(context);
    }
}
