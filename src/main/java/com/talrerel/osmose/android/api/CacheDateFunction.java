/*
 * Stores each server Date passed through it with Date.cacheDate and emits it unchanged, so later
 * incremental syncs in ObjectsLoader can read it from Date.cachedDate instead of asking the server
 * again.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.model.objects.server.Date;

import io.reactivex.functions.Function;

final class CacheDateFunction implements Function {
    private static final CacheDateFunction INSTANCE = new CacheDateFunction();

    private CacheDateFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object dateObj) {
        Date date = (Date) dateObj;
        Date.cacheDate(date);
        return date;
    }
}
