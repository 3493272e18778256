package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.cache.CachePlugin;

/**
 * Application specific cache settings implementation.
 */
public final class CacheSettings implements CachePlugin {
    final private Context context;

    /**
     * Constructs a {@link CacheSettings} and stores a reference to the application {@link Context}, for accessing
     * the proper parameters.
     * @param context {@link Context} to get the globally accessible application context.
     */
    CacheSettings(Context context) {
        // Keeps the application context rather than the caller's, so holding this object does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override public boolean isStoreMode() {
        // Queried on every call rather than stored here.
        return AppSettings.getBooleanParameter("STORE_MODE");
    }

    @Override
    public long getDaysBeforeOutdated() {
        // Read from an integer resource on each call and widened to long.
        return context.getResources().getInteger(R.integer.days_before_outdated_cache);
    }

    @Override
    public boolean useCachedJson() {
        return context.getResources().getBoolean(R.bool.use_cached_json);
    }
}
