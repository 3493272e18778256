/*
 * Stand-in for Fabric's kit base class (Crashlytics/Fabric is not served): a kit that Fabric.with
 * starts. See README, Stand-ins.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called once by Fabric.with. */
    protected void onStart(Context context) {
    }
}
