/*
 * Writes a settings map into AppSettings lazily: the returned Single performs the writes only when
 * subscribed, and then emits true once every entry is stored.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.util.AppSettings;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.Map;

/**
 * Stores the settings that SettingsMapFunction made into AppSettings: floats and flags.
 */
public final class SettingsStoreFunction implements Function<Map<String, Object>, Single<Boolean>> {
    private static final SettingsStoreFunction INSTANCE = new SettingsStoreFunction();

    private SettingsStoreFunction() {
    }

    public static SettingsStoreFunction getInstance() {
        return INSTANCE;
    }

    @Override
    public Single<Boolean> apply(Map<String, Object> settings) {
        return Single.fromCallable(() -> {
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                // Boolean values go to boolean parameters, and every other value is cast to Float.
                // A value of any other type therefore fails the Single with a ClassCastException,
                // and the entries after it are not written.
                if (entry.getValue() instanceof Boolean) {
                    AppSettings.setBooleanParameter(entry.getKey(), (Boolean) entry.getValue());
                } else {
                    // The catalog keys' default needs no context.
                    AppSettings.setFloatParameter(null, entry.getKey(), (Float) entry.getValue());
                }
            }
            return true;
        });
    }
}
