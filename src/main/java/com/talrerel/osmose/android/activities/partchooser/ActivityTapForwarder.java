/*
 * Click listener bound to one Activity; each click passes that Activity and the clicked view to
 * PartChooserActivityListeners.openDrawMenu.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

final class ActivityTapForwarder implements View.OnClickListener {

    public static View.OnClickListener create(final Activity activity) {
        return new ActivityTapForwarder(activity);
    }

    /**
     * Set once in the constructor, so every click through this listener reaches the same Activity.
     */
    private final Activity activity;

    private ActivityTapForwarder(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        MainVisualizationFragment.PartChooserActivityListeners.openDrawMenu(this.activity, view);
    }
}
