/*
 * Stand-in for Crashlytics (Crashlytics/Fabric is not served): a plain crash-reporting kit that
 * keeps the report keys and writes logs and caught exceptions to the device log instead of
 * sending them, unless its core is disabled or it was not started. See README, Stand-ins.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public final CrashlyticsCore core;
    public final Map<String, String> keys = new LinkedHashMap<>();

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static void setString(String key, String value) {
        final Crashlytics kit = started();
        if (kit != null) {
            synchronized (kit.keys) {
                kit.keys.put(key, value);
            }
        }
    }

    public static void log(String message) {
        if (started() != null) {
            Log.i(TAG, message);
        }
    }

    public static void logException(Throwable throwable) {
        final Crashlytics kit = started();
        if (kit != null) {
            Log.e(TAG, "Caught exception, keys " + kit.keys, throwable);
        }
    }

    private static Crashlytics started() {
        final Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit == null || kit.core.disabled ? null : kit;
    }

    public static final class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
