package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

/**
 * A server time, in seconds (the unit of the cache's refresh dates). One date can be cached for
 * the whole sync, so every table of a refresh is stamped with the same server time.
 */
public class Date {

    private static Date cached;

    public final long date;

    public Date() {
        this(System.currentTimeMillis() / 1000L);
    }

    public Date(final long date) {
        this.date = date;
    }

    public static synchronized void cacheDate(final Date date) {
        cached = date;
    }

    public static synchronized Optional<Date> cachedDate() {
        return Optional.fromNullable(cached);
    }

    public static synchronized void clearCache() {
        cached = null;
    }
}
