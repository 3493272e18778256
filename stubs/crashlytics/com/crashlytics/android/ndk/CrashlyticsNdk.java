/*
 * Stand-in for Crashlytics' native crash kit (Crashlytics/Fabric is not served): there is no
 * native code to watch here, so it only takes its place among the started kits. See README.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public final class CrashlyticsNdk extends Kit {
}
