/*
 * Defers the TIME request: ObjectsLoader passes it to Observable.defer, so fetchObjects for the
 * stored connection mode runs only when the cache date stream is subscribed.
 */
package com.talrerel.osmose.android.api;

import java.util.concurrent.Callable;

final class TimeCallable implements Callable<Object> {
    private final ApiManager.ConnectionMode mode;

    private TimeCallable(ApiManager.ConnectionMode connectionMode) {
        this.mode = connectionMode;
    }

    public static Callable create(ApiManager.ConnectionMode connectionMode) {
        return new TimeCallable(connectionMode);
    }

    @Override
    public java.lang.Object call() {
        return ApiRequests.fetchObjects(this.mode, ApiManager.ApiType.TIME).toObservable();
    }
}
