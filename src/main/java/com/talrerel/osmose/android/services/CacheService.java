/*
 * Runs a bound Android service that refreshes the catalog database through ApiManager and
 * ObjectsLoader, then downloads the related files, reporting progress to one remote callback and
 * to a notification. A client calls setCacheDirectory with a download mode name. Depending on the
 * database status, the service either goes straight to downloadFiles, or it resets progress and
 * refreshes every DatabaseCache.CacheTable stage in declaration order, optionally after fetching
 * the endpoint list first. Each stage's completion starts the next stage, and the last one starts
 * downloadFiles, which feeds byte counts back through onChunk and passes its result through
 * FullDownloadFunction. Every Rx subscription is tracked in one registry, so handleError and
 * stopDownload can cancel the work together and reset the shared flags and progress fields that
 * the binder getters read.
 */
package com.talrerel.osmose.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.ICacheService;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.api.ApiRequests;
import com.talrerel.osmose.android.api.JsonMapFunction;
import com.talrerel.osmose.android.api.ObjectsLoader;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.errors.ApiCountException;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ErrorMessageMapper;
import com.talrerel.osmose.core.configurator2.ConfigurationPreloader;
import com.talrerel.osmose.core.configurator2.RetryTransformer;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.callback.ProjectCallback;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.cache.CacheManager;
import com.talrerel.osmose.core.database.tables.AccessoriesTable;
import com.talrerel.osmose.core.database.tables.AssemblyConfigurationTable;
import com.talrerel.osmose.core.database.tables.AssemblyLinkTable;
import com.talrerel.osmose.core.database.tables.AssemblyLocationLinkTable;
import com.talrerel.osmose.core.database.tables.AssemblyLocationsTable;
import com.talrerel.osmose.core.database.tables.AssemblyThemeLinksTable;
import com.talrerel.osmose.core.database.tables.AssemblyThemesTable;
import com.talrerel.osmose.core.database.tables.CatalogsTable;
import com.talrerel.osmose.core.database.tables.CategoryCaptureLinksTable;
import com.talrerel.osmose.core.database.tables.CollectionsTable;
import com.talrerel.osmose.core.database.tables.DocumentTable;
import com.talrerel.osmose.core.database.tables.DressingConfigurationTable;
import com.talrerel.osmose.core.database.tables.DressingShadeLinkTable;
import com.talrerel.osmose.core.database.tables.EcolixConfigurationMatchingTable;
import com.talrerel.osmose.core.database.tables.EcolixOptionTable;
import com.talrerel.osmose.core.database.tables.FurnitureTable;
import com.talrerel.osmose.core.database.tables.FurnitureVariantsLinkTable;
import com.talrerel.osmose.core.database.tables.FurnitureVariantsTable;
import com.talrerel.osmose.core.database.tables.OptionItemsTable;
import com.talrerel.osmose.core.database.tables.OptionsTable;
import com.talrerel.osmose.core.database.tables.PriceConfigurationLinkTable;
import com.talrerel.osmose.core.database.tables.PriceConfigurationTable;
import com.talrerel.osmose.core.database.tables.ServerCaptureTable;
import com.talrerel.osmose.core.database.tables.ShadeTable;
import com.talrerel.osmose.core.database.tables.StructureTable;
import com.talrerel.osmose.core.database.tables.TagLinkTable;
import com.talrerel.osmose.core.database.tables.ThemeLinkTable;
import com.talrerel.osmose.core.database.tables.ThemeTable;
import com.talrerel.osmose.core.database.tables.VersionTable;
import com.talrerel.osmose.core.database.tables.ZoneLinkTable;
import com.talrerel.osmose.core.database.tables.ZoneTable;
import com.talrerel.osmose.core.cache.sync.CacheStatus;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.Json;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Implements ProjectCallback through onError, which is the local fallback when no client callback
 * takes an error. Implements ConfigurationPreloader.ChunkListener through onChunk; this service is
 * passed to prefetch so that file byte counts arrive there.
 */
public class CacheService extends Service implements ProjectCallback, ConfigurationPreloader.ChunkListener {

    // Local variables
    private final int requiredApisCount = ApiManager.ApiType.requiredApisCount();
    /**
     * onBind hands this single binder to every client. Its methods read and write the outer
     * service's fields, so all clients share one callback slot and one progress state.
     */
    private final ICacheService.Stub binder = new ICacheService.Stub() {
        @Override
        public void registerCallback(CacheServiceCallback callback) {
            // Replaces any earlier callback, so only the most recently registered client receives
            // progress, completion and error events.
            com.talrerel.osmose.android.services.CacheService.this.callback = callback;
        }

        @Override
        public void clearCache() {
            // Only drops the callback reference and lets a running download continue. Later errors
            // then fall back to onError, and completion falls back to the done notification.
            com.talrerel.osmose.android.services.CacheService.this.callback = null;
        }

        @Override
        public void setCacheDirectory(String directory) {
            // The string must be the name of a SplashscreenDownloadMode constant. Enum.valueOf
            // throws IllegalArgumentException for any other name, before any state has changed.
            final SplashScreenActivity.SplashscreenDownloadMode downloadMode = SplashScreenActivity.SplashscreenDownloadMode.valueOf(directory);
            // Set before updateApiNotification and onChunk run, because both do nothing while
            // downloading is false.
            com.talrerel.osmose.android.services.CacheService.this.downloading = true;
            com.talrerel.osmose.android.services.CacheService.this.downloadMode = Optional.of(downloadMode);
            // The use_cached_json resource picks CACHED, where the endpoint list is fetched before
            // the stages, or DIRECT, where the stages start at once.
            final ApiManager.ConnectionMode apiMode = getResources().getBoolean(R.bool.use_cached_json) ?
                ApiManager.ConnectionMode.CACHED : ApiManager.ConnectionMode.DIRECT;

            final CacheStatus status = CacheManager.instance.catalogDatabase
                .getStatus(downloadMode.downloadMode);
            // Data already up to date: only the files are downloaded.
            final boolean startFresh = status.equals(CacheStatus.FILES_TO_DOWNLOAD) ||
                (!downloadMode.equals(SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE) &&
                    status.equals(CacheStatus.OK));

            // Worked cases: status OK with FORCE_UPDATE gives false, so the full refresh runs.
            // Status OK with any other mode, or FILES_TO_DOWNLOAD with any mode, skips the stages.
            // Any other status always takes the full refresh.
            if (startFresh) {
                downloadFiles(downloadMode);
            } else {
                // On the full refresh path the persisted download size is zeroed, so downloadFiles
                // later measures the total from scratch instead of resuming an earlier figure.
                resetByteCounters();
                // Sets completedApis back to 0 and shows a title-only notification; this works
                // because downloading was set just above.
                updateApiNotification(true);
                // While this stays true, handleError stops the database and clears credentials
                // before reporting.
                clearPending = true;
                // Runs before the endpoint list fetch, whose result replaces the endpoints through
                // updateEndpoints in CACHED mode.
                ApiManager.resetEndpoints(com.talrerel.osmose.android.services.CacheService.this);
                if (apiMode == ApiManager.ConnectionMode.CACHED) {
                    final ApiManager.ConnectionMode connectionMode = apiMode;
                    // The endpoint list itself is always requested with DIRECT; only the stages
                    // that follow use the CACHED connectionMode.
                    subscriptions.track(
                        DownloadPart.JSONS,
                        ApiRequests
                            .fetchObjects(
                                ApiManager.ConnectionMode.DIRECT,
                                ApiManager.ApiType.JSONS
                            )
                            .map(JsonMapFunction.getInstance())
                            .toList()
                            .subscribe(
                                json -> {
                                    // Stops the database while keeping credentials. It runs before
                                    // the count check, so it also runs when that check fails.
                                    finishDownload(false);
                                    // Maps each known API type to its URL. Entries that
                                    // ApiType.from cannot match (null) are skipped, and a type
                                    // listed twice keeps the URL of its last entry because
                                    // HashMap.put overwrites.
                                    final Map<ApiManager.ApiType, String> endpoints = Maps.newHashMap();
                                    for (Json entry : (List<Json>) json) {
                                        final ApiManager.ApiType type = ApiManager.ApiType.from(
                                            entry.endpoint
                                        );
                                        if (type != null) {
                                            endpoints.put(type, entry.url);
                                        }
                                    }

                                    // Only distinct known types are counted. With 38 of 40, the
                                    // error "Retrieved 38 apis (40 required)" is handled (a throw
                                    // here would not reach the error consumer) and no stage is
                                    // started.
                                    if (endpoints.size() < ApiManager.ApiType.requiredApisCount()) {
                                        handleError(new ApiCountException(
                                            "Retrieved " +
                                                endpoints.size() +
                                                " apis (" +
                                                ApiManager.ApiType.requiredApisCount() +
                                                " required)"
                                        ));
                                        return;
                                    }

                                    // Stored only after the count check passes, so a short list
                                    // never replaces the endpoints set by resetEndpoints.
                                    ApiManager.updateEndpoints(
                                        com.talrerel.osmose.android.services.CacheService.this,
                                        endpoints
                                    );
                                    // The stages then sync in CACHED mode against the endpoints
                                    // just stored.
                                    startRefresh(downloadMode, connectionMode);
                                },
                                e -> handleError((Throwable) e)
                            )
                    );
                } else {
                    // In DIRECT mode no list is fetched and the first stage starts synchronously
                    // inside this binder call.
                    startRefresh(downloadMode, apiMode);
                }
            }
        }

        @Override
        public boolean isCacheReady() {
            // True from setCacheDirectory until a successful finish, handleError or stopDownload.
            return com.talrerel.osmose.android.services.CacheService.this.downloading;
        }

        @Override
        public boolean isLoaded() {
            // True during the stage phase (set by updateApiNotification). False once byte progress
            // starts in onChunk, or after resetProgress.
            return com.talrerel.osmose.android.services.CacheService.this.progressVisible;
        }

        @Override
        public int getCacheSize() {
            // Stage percentage from 0 to 100, computed by updateApiNotification. resetProgress
            // leaves it unchanged until the next reset call.
            return com.talrerel.osmose.android.services.CacheService.this.apiProgress;
        }

        @Override
        public int getEntryCount() {
            // File percentage from the latest onChunk call, set back to 0 by resetProgress.
            return com.talrerel.osmose.android.services.CacheService.this.dataProgress;
        }

        @Override
        public String getCachePath() {
            // The active mode's constant name, in the same form setCacheDirectory accepts, or an
            // empty string when no download is active.
            return downloadMode.isPresent()
                ? com.talrerel.osmose.android.services.CacheService.this.downloadMode.get().name()
                : "";
        }

        @Override
        public String getCacheVersion() {
            // Byte text built by onChunk, such as "6.2 MB / 12.3 MB" with the units string; null
            // after resetProgress.
            return com.talrerel.osmose.android.services.CacheService.this.progressText;
        }

        @Override
        public String getCacheName() {
            // Title of the current phase, from updateApiNotification or onChunk; null after
            // resetProgress.
            return com.talrerel.osmose.android.services.CacheService.this.notificationTitle;
        }

        @Override
        public boolean hasEntry(String cacheItem) {
            // Parses the name the same way as setCacheDirectory, so unknown names throw. Returns
            // true only for FILES_TO_DOWNLOAD, which is the status where setCacheDirectory skips
            // straight to the files.
            return (CacheManager.instance.catalogDatabase
                .getStatus(SplashScreenActivity.SplashscreenDownloadMode.valueOf(cacheItem).downloadMode)
                .equals(CacheStatus.FILES_TO_DOWNLOAD));
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The flag becomes stopDownload's error argument. True also stops the database and
            // clears the saved credentials and the session token.
            com.talrerel.osmose.android.services.CacheService.this.stopDownload(enabled);
        }
    };
    private final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
    /**
     * Remote client callback, null when none is registered. Each call to it catches
     * RemoteException; error and completion reporting then fall back to local notification
     * handling.
     */
    private CacheServiceCallback callback;

    // Flags
    private boolean downloading;
    private boolean progressVisible;
    /**
     * True from the start of a full refresh until the last stage completes, a download succeeds,
     * an error is handled, or the download is stopped.
     */
    private boolean clearPending;

    // Progress reporting
    private String notificationTitle;
    private int apiProgress;
    private int dataProgress;
    private String progressText;
    /**
     * Byte count used as the 100 % mark in onChunk. downloadFiles sets it together with
     * downloadedBytes, and resetByteCounters zeroes both.
     */
    private Long totalBytes = 0L;

    private Long downloadedBytes = 0L;
    private int completedApis;
    /**
     * Present only while a download runs. handleError, stopDownload and a successful finish set it
     * back to absent.
     */
    private Optional<SplashScreenActivity.SplashscreenDownloadMode> downloadMode = Optional.absent();
    private final CacheNotification notifications = new CacheNotification();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CacheService", "Service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service after this call, it restarts the service and redelivers
        // the last intent; the intent itself is not read here.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("CacheService", "Service task removed");
        // The error flag is true only when a download is running and REQUIRED data is still EMPTY.
        // In that case the database is stopped and credentials are cleared; otherwise the work is
        // only cancelled.
        stopDownload(
            downloading &&
                CacheManager.instance.catalogDatabase
                    .getStatus(DownloadMode.REQUIRED)
                    .equals(CacheStatus.EMPTY)
        );
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d("CacheService", "Service destroyed");
        // Same rule as onTaskRemoved, applied when the service is destroyed.
        stopDownload(
            downloading &&
                CacheManager.instance.catalogDatabase
                    .getStatus(DownloadMode.REQUIRED)
                    .equals(CacheStatus.EMPTY)
        );
        super.onDestroy();
    }

    /**
     * Common failure path for the endpoint list, every stage and the file download: cancels
     * tracked work, clears state, then reports the error to the client or, failing that, locally.
     */
    private void handleError(Throwable throwable) {
        // Disposed first, so a pending stage result cannot start another stage after the failure.
        subscriptions.disposeAll();
        ConfigurationPreloader.resetExecutor();
        downloading = false;
        downloadMode = Optional.absent();
        resetProgress();
        // A full refresh had begun and not finished, so the database is stopped and the
        // credentials and session token are dropped.
        if (clearPending) {
            finishDownload(true);
        }
        clearPending = false;
        boolean sent = false;
        if (callback != null) {
            try {
                final Bundle errorData = new Bundle();
                // Throwable is Serializable, so the exception itself travels to the client inside
                // the Bundle.
                errorData.putSerializable("THROWABLE_KEY", throwable);
                callback.onError(errorData);
                // Dismissed only after the client has the error; otherwise the notification stays
                // for onError to rewrite as an error.
                notifications.dismiss(this);
                sent = true;
            } catch (RemoteException ignored) {}
        }
        if (!sent) {
            // Reached when no callback is registered or the remote call failed.
            onError(ErrorMessageMapper.toErrorMessage(throwable, this));
        }
    }

    @Override
    public final void onError(ErrorReport.ErrorType error) {
        error.report();
        // builder is null until a notification has been built, and then nothing is posted.
        // Otherwise notification id 1, also used for the done state in downloadFiles, becomes
        // dismissible and not ongoing, with no progress bar.
        if (notifications.builder != null) {
            notifications.builder
                .setTitle(getString(R.string.cache_download_notification_title_error))
                .setText("")
                .setProgress(0, 0)
                .setAutoCancel(true)
                .setOngoing(false);
            CacheNotification.getManager(this).notify(1, notifications.builder.build());
        }
    }

    /** Updates the cache service notification.
     * @param reset resets progress if true, otherwise increments number of completed apis and
     *      reports new progress.
     */
    private void updateApiNotification(boolean reset) {
        // Does nothing unless a download is running, so stage results that arrive after a stop
        // leave progress untouched.
        if (downloading) {
            final String title = getString(R.string.cache_download_notification_title);
            progressVisible = true;
            notificationTitle = title;
            if (reset) {
                completedApis = 0;
            } else {
                completedApis++;
            }

            // Integer percentage over the required API count: with 40 required and 3 stages done,
            // 300 / 40 gives 7. requiredApisCount must be non-zero, or this division throws
            // ArithmeticException.
            apiProgress = (completedApis * 100) / requiredApisCount;
            if (callback != null) {
                try {
                    callback.onApiProgress(title, apiProgress);
                } catch (RemoteException ignored) {}
            }

            // A reset shows a title-only notification; each completed stage shows a progress bar
            // with no text.
            if (reset) {
                notifications.show(this, title);
            } else {
                notifications.showProgress(this, title, null, apiProgress);
            }
        }
    }

    /** Called after downloading each chunk of bytes. **/
    @Override
    public final synchronized void onChunk(long newBytes) {
        if (downloading) {
            // Clamped so the bar never passes 100 %: with totalBytes 100 and downloadedBytes 95, a
            // 10-byte chunk stores 100.
            downloadedBytes = Math.min(downloadedBytes + newBytes, totalBytes);
            // Float division: 6,172,839 of 12,345,678 bytes gives 50. With totalBytes 0 the clamp
            // keeps downloadedBytes at 0, 0/0 is NaN, and the int cast turns NaN into 0.
            final int progress = (int) ((downloadedBytes * 100.0f) / totalBytes);
            final String title = getString(R.string.cache_download_notification_title_data);
            final String microUnit = getString(R.string.cache_download_units);
            // Bytes become megabytes at one decimal, rounded half up: 12,345,678 shows as 12.3 and
            // 6,172,839 as 6.2.
            final String totalBytesString = new BigDecimal(
                totalBytes * 1.0e-6 // Convert to megabytes
            ).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
            final String currentBytes = new BigDecimal(
                downloadedBytes * 1.0e-6 // Convert to megabytes
            ).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
            // Builds current / total with the units string after each number; the StringBuilder
            // grows beyond its initial capacity as needed.
            final String text = new StringBuilder(10)
                .append(currentBytes)
                .append(" ")
                .append(microUnit)
                .append(" / ")
                .append(totalBytesString)
                .append(" ")
                .append(microUnit)
                .toString();

            // Sets the binder's isLoaded to false, marking the switch from stage progress to byte
            // progress.
            progressVisible = false;
            notificationTitle = title;
            dataProgress = progress;
            progressText = text;
            if (callback != null) {
                try {
                    callback.onDataProgress(title, text, progress);
                } catch (RemoteException ignored) {}
            }
            notifications.showProgress(
                this,
                title,
                text,
                progress
            );
        }
    }

    private void resetProgress() {
        progressVisible = false;
        notificationTitle = null;
        dataProgress = 0;
        progressText = null;
    }

    /**
     * Also zeroes the persisted size that downloadFiles would otherwise use to resume an earlier
     * total.
     */
    private void resetByteCounters() {
        totalBytes = 0L;
        downloadedBytes = 0L;
        AppSettings.setDownloadSize(0L);
    }

    private void startRefresh(
        SplashScreenActivity.SplashscreenDownloadMode mode,
        ApiManager.ConnectionMode apiMode) {
        Date.clearCache();
        // Stages run in CacheTable declaration order, starting at ordinal 0. Each stage starts the
        // next one from its own success handler.
        refreshStage(mode, DatabaseCache.CacheTable.values()[0], apiMode);
    }

    /** Refreshes the given cache stage, then the following stages one after another, and
     * finally downloads the files. An error stops the refresh.
     * @param stage The current stage being refreshed. */
    private void refreshStage(
        SplashScreenActivity.SplashscreenDownloadMode mode,
        DatabaseCache.CacheTable stage,
        ApiManager.ConnectionMode apiMode) {
        Log.d("SplashScreenActivity", "Refreshing : " + stage.name());
        final Single<Pair<Boolean, String>> refresh;
        // Each case pairs a catalogDatabase table with the ApiType it syncs from. The names mostly
        // match, but CATEGORY_CAPTURE_LINK uses CATEGORY_CAPTURES_LINKS and OPTION uses OPTIONS,
        // and some tables are passed without a cast.
        switch (stage) {
            case ACCESSORIES:
                refresh = ObjectsLoader.syncObjects(
                    ((AccessoriesTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ACCESSORIES)),
                    apiMode,
                    ApiManager.ApiType.ACCESSORIES
                );
                break;
            case ASSEMBLY_CONFIGURATIONS:
                refresh = ObjectsLoader.syncObjects(
                    (AssemblyConfigurationTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ASSEMBLY_CONFIGURATIONS),
                    apiMode,
                    ApiManager.ApiType.ASSEMBLY_CONFIGURATIONS
                );
                break;
            case ASSEMBLY_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (AssemblyLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ASSEMBLY_LINKS),
                    apiMode,
                    ApiManager.ApiType.ASSEMBLY_LINKS
                );
                break;
            case ASSEMBLY_LOCATIONS:
                refresh = ObjectsLoader.syncObjects(
                    (AssemblyLocationsTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ASSEMBLY_LOCATIONS),
                    apiMode,
                    ApiManager.ApiType.ASSEMBLY_LOCATIONS
                );
                break;
            case ASSEMBLY_LOCATION_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (AssemblyLocationLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ASSEMBLY_LOCATION_LINKS),
                    apiMode,
                    ApiManager.ApiType.ASSEMBLY_LOCATION_LINKS
                );
                break;
            case ASSEMBLY_THEMES:
                refresh = ObjectsLoader.syncObjects(
                    (AssemblyThemesTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ASSEMBLY_THEMES),
                    apiMode,
                    ApiManager.ApiType.ASSEMBLY_THEMES
                );
                break;
            case ASSEMBLY_THEME_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (AssemblyThemeLinksTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ASSEMBLY_THEME_LINKS),
                    apiMode,
                    ApiManager.ApiType.ASSEMBLY_THEME_LINKS
                );
                break;
            case CATALOGS:
                refresh = ObjectsLoader.syncObjects(
                    (CatalogsTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.CATALOGS),
                    apiMode,
                    ApiManager.ApiType.CATALOGS
                );
                break;
            case CATEGORIES:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.CATEGORIES),
                    apiMode,
                    ApiManager.ApiType.CATEGORIES
                );
                break;
            case CATEGORY_CAPTURE_LINK:
                refresh = ObjectsLoader.syncObjects(
                    (CategoryCaptureLinksTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.CATEGORY_CAPTURE_LINK),
                    apiMode,
                    ApiManager.ApiType.CATEGORY_CAPTURES_LINKS
                );
                break;
            case COLLECTIONS:
                refresh = ObjectsLoader.syncObjects(
                    (CollectionsTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.COLLECTIONS),
                    apiMode,
                    ApiManager.ApiType.COLLECTIONS
                );
                break;
            case COMMENTS:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.COMMENTS),
                    apiMode,
                    ApiManager.ApiType.COMMENTS
                );
                break;
            case COMPANIES:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.COMPANIES),
                    apiMode,
                    ApiManager.ApiType.COMPANIES
                );
                break;
            case DOCUMENTS:
                refresh = ObjectsLoader.syncObjects(
                    (DocumentTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.DOCUMENTS),
                    apiMode,
                    ApiManager.ApiType.DOCUMENTS
                );
                break;
            case DRESSING_SHADE_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (DressingShadeLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.DRESSING_SHADE_LINKS),
                    apiMode,
                    ApiManager.ApiType.DRESSING_SHADE_LINKS
                );
                break;
            case DRESSING_CONFIGURATION:
                refresh = ObjectsLoader.syncObjects(
                    (DressingConfigurationTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.DRESSING_CONFIGURATION),
                    apiMode,
                    ApiManager.ApiType.DRESSING_CONFIGURATION
                );
                break;
            case ECOLIX_CONFIGURATION_MATCHING:
                refresh = ObjectsLoader.syncObjects(
                    (EcolixConfigurationMatchingTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ECOLIX_CONFIGURATION_MATCHING),
                    apiMode,
                    ApiManager.ApiType.ECOLIX_CONFIGURATION_MATCHING
                );
                break;
            case ECOLIX_OPTIONS:
                refresh = ObjectsLoader.syncObjects(
                    (EcolixOptionTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ECOLIX_OPTIONS),
                    apiMode,
                    ApiManager.ApiType.ECOLIX_OPTIONS
                );
                break;
            case FURNITURES:
                refresh = ObjectsLoader.syncObjects(
                    (FurnitureTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.FURNITURES),
                    apiMode,
                    ApiManager.ApiType.FURNITURES
                );
                break;
            case FURNITURE_VARIANTS:
                refresh = ObjectsLoader.syncObjects(
                    (FurnitureVariantsTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.FURNITURE_VARIANTS),
                    apiMode,
                    ApiManager.ApiType.FURNITURE_VARIANTS
                );
                break;
            case FURNITURE_VARIANT_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (FurnitureVariantsLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.FURNITURE_VARIANT_LINKS),
                    apiMode,
                    ApiManager.ApiType.FURNITURE_VARIANT_LINKS
                );
                break;
            case HOMEPAGES:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.HOMEPAGES),
                    apiMode,
                    ApiManager.ApiType.HOMEPAGES
                );
                break;
            case OPTION:
                refresh = ObjectsLoader.syncObjects(
                    (OptionsTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.OPTION),
                    apiMode,
                    ApiManager.ApiType.OPTIONS
                );
                break;
            case OPTION_ITEM:
                refresh = ObjectsLoader.syncObjects(
                    (OptionItemsTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.OPTION_ITEM),
                    apiMode,
                    ApiManager.ApiType.OPTION_ITEM
                );
                break;
            case POIS:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.POIS),
                    apiMode,
                    ApiManager.ApiType.POIS
                );
                break;
            case PPOIS:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.PPOIS),
                    apiMode,
                    ApiManager.ApiType.PPOIS
                );
                break;
            case PRICE_CONFIGURATION:
                refresh = ObjectsLoader.syncObjects(
                    (PriceConfigurationTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.PRICE_CONFIGURATION),
                    apiMode,
                    ApiManager.ApiType.PRICE_CONFIGURATION
                );
                break;
            case PRICE_CONFIGURATION_LINK:
                refresh = ObjectsLoader.syncObjects(
                    (PriceConfigurationLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.PRICE_CONFIGURATION_LINK),
                    apiMode,
                    ApiManager.ApiType.PRICE_CONFIGURATION_LINK
                );
                break;
            case SERVER_CAPTURES:
                refresh = ObjectsLoader.syncObjects(
                    (ServerCaptureTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.SERVER_CAPTURES),
                    apiMode,
                    ApiManager.ApiType.SERVER_CAPTURES
                );
                break;
            case SHADES:
                refresh = ObjectsLoader.syncObjects(
                    (ShadeTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.SHADES),
                    apiMode,
                    ApiManager.ApiType.SHADES
                );
                break;
            case STRUCTURES:
                refresh = ObjectsLoader.syncObjects(
                    (StructureTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.STRUCTURES),
                    apiMode,
                    ApiManager.ApiType.STRUCTURES
                );
                break;
            case TAGS:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.TAGS),
                    apiMode,
                    ApiManager.ApiType.TAGS
                );
                break;
            case TAG_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (TagLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.TAG_LINKS),
                    apiMode,
                    ApiManager.ApiType.TAG_LINKS
                );
                break;
            case THEMES:
                refresh = ObjectsLoader.syncObjects(
                    (ThemeTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.THEMES),
                    apiMode,
                    ApiManager.ApiType.THEMES
                );
                break;
            case THEME_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (ThemeLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.THEME_LINKS),
                    apiMode,
                    ApiManager.ApiType.THEME_LINKS
                );
                break;
            case TRENDS:
                refresh = ObjectsLoader.syncObjects(
                    CacheManager.instance.catalogDatabase.getCache(DatabaseCache.CacheTable.TRENDS),
                    apiMode,
                    ApiManager.ApiType.TRENDS
                );
                break;
            case VERSION:
                refresh = ObjectsLoader.syncObjects(
                    (VersionTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.VERSION),
                    apiMode,
                    ApiManager.ApiType.VERSION
                );
                break;
            case ZONES:
                refresh = ObjectsLoader.syncObjects(
                    (ZoneTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ZONES),
                    apiMode,
                    ApiManager.ApiType.ZONES
                );
                break;
            case ZONE_LINKS:
                refresh = ObjectsLoader.syncObjects(
                    (ZoneLinkTable) CacheManager.instance.catalogDatabase.getCache(
                        DatabaseCache.CacheTable.ZONE_LINKS),
                    apiMode,
                    ApiManager.ApiType.ZONE_LINKS
                );
                break;
            default:
                // A CacheTable constant without a case throws synchronously, before any
                // subscription exists for that stage.
                throw new IllegalArgumentException("Trying to load an undefined cache");
        }
        // Results are observed on the Android main thread, so the progress update, the next
        // refreshStage call and downloadFiles start from there. Failures go to handleError.
        subscriptions.track(
            stage,
            refresh.observeOn(AndroidSchedulers.mainThread()).subscribe(
                out -> {
                    // A false first value only logs the message held in second. The stage still
                    // counts as done, and the chain continues.
                    if (!(boolean) out.first) {
                        Log.e("CacheService", "Error with : " + out.second);
                    }
                    Log.d("CacheService", "Refreshed : " + stage.name());
                    updateApiNotification(false);
                    // Example: with 40 tables, ordinal 39 is the last one; it clears clearPending,
                    // records the update time and starts the file download. Any lower ordinal
                    // moves on to ordinal + 1.
                    if (stage.ordinal() >= DatabaseCache.CacheTable.values().length - 1) {
                        clearPending = false;
                        AppSettings.setLastCacheUpdate(new java.util.Date());
                        downloadFiles(mode);
                    } else {
                        refreshStage(mode, DatabaseCache.CacheTable.values()[stage.ordinal() + 1], apiMode);
                    }
                }, e -> handleError(e)
            )
        );
    }

    /**
     * Shared end of both setCacheDirectory paths. prefetch returns the bytes still to fetch and a
     * Single that performs the file download, reporting chunks to onChunk.
     */
    private void downloadFiles(SplashScreenActivity.SplashscreenDownloadMode mode) {
        Model.files().clearFileCache();
        final Pair<Long, Single<Boolean>> downloadData = ConfigurationPreloader.prefetch(
            mode.downloadMode,
            this
        );

        // Downloaded bytes is 0 on first download.
        totalBytes = Math.max(downloadData.first, AppSettings.getDownloadSize());
        downloadedBytes = Math.max(0, totalBytes - downloadData.first);
        // Only a download that starts from zero stores its size, so a resumed download keeps the
        // first total.
        if (downloadedBytes <= 0) {
            AppSettings.setDownloadSize(totalBytes);
        }
        // Report the total download size.
        if (totalBytes > 0) {
            // Posts the starting figures at once; with totalBytes 0 this initial report is
            // skipped.
            onChunk(0L);
        }

        // The file Single is subscribed on the io scheduler, and its boolean passes through
        // FullDownloadFunction before the handler below sees it.
        subscriptions.track(
            DownloadPart.FILES,
            downloadData.second
                .subscribeOn(Schedulers.io())
                .flatMap(
                    new FullDownloadFunction(this)
                )
                // Final callback after file and data download is complete.
                .subscribe(
                    success -> {
                        // A false result leaves every flag and the notification as they are.
                        if (success) {
                            downloading = false;
                            downloadMode = Optional.absent();
                            boolean sent = false;
                            clearPending = false;
                            resetProgress();
                            // Zeroed so the next download measures its size afresh.
                            resetByteCounters();
                            AppSettings.setDownloadMode(Optional.absent());
                            if (callback != null) {
                                try {
                                    callback.onComplete();
                                    sent = true;
                                } catch (RemoteException ignored) {}
                            }
                            // If the client took the completion, the notification is dismissed.
                            // Otherwise, if a builder exists, it stays as a dismissible done
                            // notification with a full bar.
                            if (sent) {
                                notifications.dismiss(this);
                            } else if (notifications.builder != null) {
                                notifications.builder
                                    .setTitle(getString(R.string.cache_download_notification_title_done))
                                    .setText("")
                                    .setProgress(100, 100)
                                    .setAutoCancel(true)
                                    .setOngoing(false);
                                CacheNotification.getManager(this).notify(1, notifications.builder.build());
                            }
                        }
                    },
                    e -> {
                        // Errors classified as SILENCE are dropped without handleError, so
                        // downloading and downloadMode keep their values.
                        final RetryTransformer.RetryAction retryAction = RetryTransformer.classify(e).first;
                        if (!retryAction.equals(RetryTransformer.RetryAction.SILENCE)) {
                            handleError(e);
                        }
                    }
                )
        );
    }

    /**
     * Unlike handleError, this always dismisses the notification and sends nothing to the client.
     * The error flag alone, not clearPending, decides whether the database and credentials are
     * torn down.
     */
    private void stopDownload(boolean error) {
        downloading = false;
        downloadMode = Optional.absent();
        subscriptions.disposeAll();
        ConfigurationPreloader.resetExecutor();
        notifications.dismiss(this);
        resetProgress();
        clearPending = false;
        if (error) {
            finishDownload(true);
        }
    }

    /**
     * Stops the catalog database and routes any stop failure to onError. With error true it also
     * clears the saved credentials and the session token; false keeps them, as the endpoint list
     * handler needs.
     */
    private void finishDownload(boolean error) {
        CacheManager.instance.catalogDatabase.stop(
            e -> onError(ErrorReport.from(e).type)
        );

        if (error) {
            AppSettings.saveCredentials(null, null);
            ApiManager.getSession().token = null;
        }
    }

    /**
     * Registry keys for the subscriptions that are not stages; refreshStage tracks its
     * subscriptions under the CacheTable keys.
     */
    private enum DownloadPart {
        FILES,
        JSONS,
        VERSION,
    }
}
