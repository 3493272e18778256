package com.talrerel.osmose.core.cache;

/** Set up once at start, beside the CacheManager. */
public final class CacheHandlers {

    public static CacheHandlers instance;
}
