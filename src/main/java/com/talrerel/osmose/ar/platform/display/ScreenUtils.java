/*
 * A static helper that is never instantiated, returning an activity's display metrics (pixel size,
 * density) from its resources.
 */
package com.talrerel.osmose.ar.platform.display;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen measures of an activity.
 */
public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity)
    {
        return activity.getResources().getDisplayMetrics();
    }
}
