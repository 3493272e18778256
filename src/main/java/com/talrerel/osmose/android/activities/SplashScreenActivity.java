/*
 * Drives the start-up sync: onCreate picks a download mode, starts and binds the cache service,
 * and once connected registers a callback and calls startSync. The service reports progress,
 * errors and completion through the callback, whose methods post their UI changes to the main
 * thread. Completion or the offline button leads to openHome, which hands on deep link extras and
 * finishes. The chosen mode is saved before each sync, so a start after an unfinished one can pick
 * it up again.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.ICacheService;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.bridge.AndroidController;
import com.talrerel.osmose.android.bridge.GoogleAnalyticsTracker;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ErrorMessageMapper;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.content.download.DownloadMode;

/**
 * The launcher: syncs the catalog through the cache service, showing each stage and the file
 * progress, then opens the home screen. On an error it shows the message with two buttons: retry,
 * and continue offline with the cached catalog.
 */
public final class SplashScreenActivity extends AppCompatActivity {

    /**
     * Extra carrying a SplashscreenDownloadMode; it is absent for a plain launch.
     */
    static final String DOWNLOAD_MODE_KEY = "DOWNLOAD_MODE";

    /** What the sync downloads: the required catalog (normal start, forced update), or everything for offline use. */
    public enum SplashscreenDownloadMode {
        /**
         * NORMAL and FORCE_UPDATE both download the required content and differ only in their
         * name, which startSync passes to the service as the cache directory.
         */
        NORMAL(DownloadMode.REQUIRED),
        FORCE_UPDATE(DownloadMode.REQUIRED),
        OFFLINE_MODE(DownloadMode.ALL);

        public final DownloadMode downloadMode;

        SplashscreenDownloadMode(final DownloadMode downloadMode) {
            this.downloadMode = downloadMode;
        }
    }

    /** Starts the app again from the splash screen (after a log out), clearing the other screens. */
    public static void start(final Activity activity) {
        startWithDownloadMode(activity, SplashscreenDownloadMode.NORMAL);
    }

    public static void startWithDownloadMode(final Activity activity, final SplashscreenDownloadMode mode) {
        final Intent intent = new Intent(activity, SplashScreenActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the current task, so the splash screen
        // becomes the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(DOWNLOAD_MODE_KEY, mode);
        activity.startActivity(intent);
    }

    /** Retry. */
    static void handleFirstClick(final SplashScreenActivity activity, final View view) {
        activity.startSync();
    }

    /** Continue offline with the cached catalog (the unfinished download resumes at the next start). */
    static void handleSecondClick(final SplashScreenActivity activity, final View view) {
        activity.openHome();
    }

    /**
     * Resolved once in onCreate and reused by every retry.
     */
    private SplashscreenDownloadMode mode;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    private ICacheService service;
    private TextView titleView;
    private TextView textView;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorView;

    /**
     * Methods of a remote callback stub may run on binder threads, so each one posts its view work
     * with runOnUiThread.
     */
    private final CacheServiceCallback callback = new CacheServiceCallback.Stub() {
        @Override
        public void onError(final Bundle error) {
            // The error bundle carries the throwable under this key, and ErrorMessageMapper turns
            // it into what showError displays.
            final Throwable throwable = (Throwable) error.getSerializable("THROWABLE_KEY");
            runOnUiThread(() -> showError(ErrorMessageMapper.toErrorMessage(throwable, SplashScreenActivity.this)));
        }

        @Override
        public void onApiProgress(final String title, final int percent) {
            runOnUiThread(() -> showProgress(title, null, percent));
        }

        @Override
        public void onDataProgress(final String title, final String text, final int percent) {
            runOnUiThread(() -> showProgress(title, text, percent));
        }

        @Override
        public void onComplete() {
            // The service has cleared the saved download mode.
            runOnUiThread(() -> openHome());
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // onServiceConnected runs on the main thread, so its error can be shown directly. The
            // callback is registered first; a failure here shows the error and skips the sync.
            service = ICacheService.Stub.asInterface(binder);
            try {
                service.registerCallback(callback);
            } catch (final RemoteException e) {
                showError(ErrorReport.from(e).error);
                return;
            }
            startSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AndroidController.setCurrentActivity(this);
        GoogleAnalyticsTracker.sendApplicationEvent(AnalyticsFacade.AnalyticsAction.START);
        titleView = (TextView) findViewById(R.id.splash_title);
        textView = (TextView) findViewById(R.id.splash_text);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        errorLayout = findViewById(R.id.splash_error_layout);
        errorView = (TextView) findViewById(R.id.splash_error_text);
        findViewById(R.id.splash_retry_button).setOnClickListener(SplashScreenClickListener.create(this));
        findViewById(R.id.splash_offline_button).setOnClickListener(SplashScreenSecondClickListener.create(this));

        // The mode asked for, else a download paused when the app was left, else a normal sync.
        final SplashscreenDownloadMode asked = (SplashscreenDownloadMode) getIntent().getSerializableExtra(DOWNLOAD_MODE_KEY);
        // Example: a launch without the extra after an unfinished OFFLINE_MODE sync resumes
        // OFFLINE_MODE; with nothing saved it falls back to NORMAL.
        mode = asked != null ? asked : AppSettings.getDownloadMode().or(SplashscreenDownloadMode.NORMAL);

        final Intent serviceIntent = new Intent(this, CacheService.class);
        // Because the service is started as well as bound, unbindService in onDestroy alone does
        // not end it.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.SPLASHSCREEN);
    }

    /** Starts (or restarts) the sync in the current mode; it is saved so an unfinished download resumes at the next start. */
    void startSync() {
        // Hides any previous error and resets the progress to the loading title at 0 before the
        // service reports again. It needs service set by onServiceConnected.
        errorLayout.setVisibility(View.GONE);
        showProgress(getString(R.string.splash_loading), null, 0);
        // Saved before the call so the mode survives if the app is left mid-sync.
        AppSettings.setDownloadMode(Optional.of(mode));
        try {
            service.setCacheDirectory(mode.name());
        } catch (final RemoteException e) {
            showError(ErrorReport.from(e).error);
        }
    }

    void showProgress(final String title, final String text, final int percent) {
        titleView.setText(title);
        // A null text leaves the second line empty, as for the loading state and API progress.
        textView.setText(text);
        progressBar.setProgress(percent);
    }

    void showError(final ErrorReport.ErrorType error) {
        // Falls back to the generic unknown error text when the report has no message.
        errorView.setText(error.message != null ? error.message : getString(R.string.error_unknown));
        errorLayout.setVisibility(View.VISIBLE);
    }

    void openHome() {
        final Intent intent = new Intent(this, HomeActivity.class);
        // Deep link extras from the launch intent are passed to home, and finishing keeps the
        // splash screen out of the back stack.
        LinkActivity.forwardLinkExtras(this, intent);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Skipped when the service never connected or has disconnected.
        if (service != null) {
            try {
                service.clearCache();
            } catch (final RemoteException ignored) {
                // The service is gone: nothing to unregister.
            }
        }
        // Unbinding after clearCache keeps the binder usable for that call.
        unbindService(connection);
        AndroidController.removeActivity(this);
        super.onDestroy();
    }
}
