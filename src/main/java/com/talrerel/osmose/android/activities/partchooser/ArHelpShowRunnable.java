/*
 * Shows the AR help layout held by the screen's ViewHelper, with its loading image, for a caller
 * to post; ArHelpHideRunnable later hides both views.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

/** Shows the AR help over the 3D view, its loading image running until the model is loaded. */
public final class ArHelpShowRunnable implements Runnable {
    private final PartChooserScreen screen;
    private final Activity activity;

    private ArHelpShowRunnable(final PartChooserScreen screen, final Activity activity) {
        this.screen = screen;
        this.activity = activity;
    }

    public static Runnable create(final PartChooserScreen screen, final Activity activity) {
        return new ArHelpShowRunnable(screen, activity);
    }

    @Override
    public void run() {
        // The screen's field named activity is its ViewHelper, not the Activity held here. The
        // content view is null before attach and after detach.
        final View view = PartChooserScreen.ViewHelper.getContentView(screen.activity);
        // If the help is not attached, or the activity is finishing when this runs, nothing is
        // shown.
        if (view != null && !activity.isFinishing()) {
            view.findViewById(com.talrerel.osmose.android.carrion.R.id.fragment_visualization_help_ar_loadingimage)
                    .setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        }
    }
}
