package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ApplicationSetup;
import com.talrerel.osmose.core.cache.CachePlugin;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;

import java.io.File;

import io.fabric.sdk.android.Fabric;
import io.branch.referral.Branch;

/**
 * Implements the bridge for Android specific functionality. This is where libraries are initialized, and where the
 * core gets access to things like databases and application paths.
 */
public final class AndroidPlatform implements ApplicationSetup {
  public AndroidPlatform(final Context context) {
    // Only the application context is kept, so this long-lived object holds no activity.
    this.context = context.getApplicationContext();
  }

  /* From ApplicationSetup */

  /** Initialize a variety of handlers and stuff needed by the application. */
  @Override
  public final void prepare() {
    /* Setup Fabric, Crashlytics is the main reason we use it. */
    final CrashlyticsCore crashlytics = new CrashlyticsCore.Builder().disabled(false).build();
    // Fabric is set up first because the Crashlytics call below needs it initialized.
    Fabric.with(context, new Crashlytics.Builder().core(crashlytics).build(), new CrashlyticsNdk());

    /* Setup Branch. */
    Branch.getAutoInstance(context);

    // This value is attached to crash reports made after this point.
    Crashlytics.setString("Autres infos",
      "D'autres infos peuvent être disponible dans les logs (à droite)");

    /* Custom settings boot. */
    AppSettings.init(context);
    ApiManager.init(context);

    // The cache manager reads the opened databases when it is built, before finish: they are
    // opened here (finish opens them only once).
    finish();
  }

  /** Create an application specific tracker. */
  @Override
  public final AnalyticsTracker tracker() {
    // Each call builds a new facade, and the analytics tracker allows only one instance, so a
    // second call throws.
    return new AnalyticsFacade(context);
  }

  /** Create an application specific {@link ApplicationConfig}. */
  @Override
  public final ApplicationConfig settings() {
    // The same applies here: the AndroidController constructor throws when an instance already
    // exists.
    return new AndroidController(context);
  }

  /** Create global, on filesystem, caching facility. */
  @Override
  public final CachePlugin cachePlugin() {
    return new com.talrerel.osmose.android.bridge.CacheSettings(context);
  }

  /** Provide way to access the "files" directory of application, falling back to internal storage. */
  @Override
  public final FileApp modelOptions() {
    // getExternalFilesDir returns null when external storage is unavailable. In that case, or when
    // the directory can't be created, internal storage is used.
    File filesDirectory = context.getExternalFilesDir(null);
    if (filesDirectory == null || !filesDirectory.exists() && !filesDirectory.mkdirs()) {
      filesDirectory = context.getFilesDir();
      if (!filesDirectory.exists()) {
        // The result of this mkdirs is not checked; the provider gets the directory either way.
        filesDirectory.mkdirs();
      }
    }
    return new ExternalFileProvider(filesDirectory, context);
  }

  /** Provide a way to create models. */
  @Override
  public final ModelApp modelEnvironment() {
    return new AndroidModelApp(context);
  }

  /** Initializes the databases. */
  @Override
  public final void finish() {
    // The catalog cache is initialized before the local database.
    CatalogCacheDatabase.initialize(context);
    LocalDatabase.initialize(context);
  }

  /** Application context. */
  final Context context;
}
