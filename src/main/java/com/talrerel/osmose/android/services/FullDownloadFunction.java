/*
 * Runs as the last step of a file download. A false input passes straight through; a true input
 * first performs a one-time settings fetch and store when the FULL_DOWNLOAD flag is set, then
 * resolves to true.
 */
package com.talrerel.osmose.android.services;

import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.api.SettingsMapFunction;
import com.talrerel.osmose.android.api.SettingsStoreFunction;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.app.error.ErrorReport;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

final class FullDownloadFunction implements Function<Boolean, Single<? extends Boolean>> {

    final com.talrerel.osmose.android.services.CacheService cacheService;
  FullDownloadFunction(com.talrerel.osmose.android.services.CacheService cacheService) {
    this.cacheService = cacheService;
  }

  @Override
  public Single<? extends Boolean> apply(Boolean dataDownloadFinished) throws Exception {
    // False maps to false, which CacheService's success handler ignores.
    return dataDownloadFinished ?
        Single.just(AppSettings.getBooleanParameter("FULL_DOWNLOAD")).flatMap(fullDownload -> {
            if (fullDownload) {
                // Cleared before the fetch starts, so a failed settings fetch is not repeated on
                // the next download.
                AppSettings.setBooleanParameter("FULL_DOWNLOAD", false);
                final Completable settingsUpdate = ApiManager.fetchSettings(ApiManager.ConnectionMode.DIRECT)
                    .map(SettingsMapFunction.getInstance())
                    .flatMap(SettingsStoreFunction.getInstance())
                    .ignoreElement()
                    .subscribeOn(Schedulers.io());
                // Errors are reported and the download still ends successfully.
                return settingsUpdate
                    .onErrorComplete(e -> {
                        ErrorReport.from(e).type.report();
                        return true;
                    })
                    .toSingleDefault(true);
            }
            // Flag not set: resolves to true at once, with no settings fetch.
            return Single.just(true);
        }) :
        Single.just(false);
  }
}
