/*
 * Stand-in for Fabric (Crashlytics/Fabric is not served): keeps the started kits and starts each
 * once. See README, Stand-ins.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Fabric {
    private static final Map<Class<?>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... started) {
        for (Kit kit : started) {
            if (!kits.containsKey(kit.getClass())) {
                kits.put(kit.getClass(), kit);
                kit.onStart(context.getApplicationContext());
            }
        }
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
