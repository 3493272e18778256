/*
 * Given an ApiService, issues the download-complete event call on the SECURITY API's default path
 * with the application id and returns what that call returns. The shared singleton holds no state.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.TalrerelApplication;

import io.reactivex.functions.Function;

public final class DownloadEventFunction implements Function {
    private static final DownloadEventFunction INSTANCE = new DownloadEventFunction();

    private DownloadEventFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object serviceObj) {
        return ((ApiService) serviceObj).downloadCompleteEvent(
            ApiManager.getDefaultPath(ApiManager.ApiType.SECURITY),
            TalrerelApplication.getApplicationId());
    }
}
