/*
 * Click listener bound to one Activity; each click passes that Activity and the clicked view to
 * PartChooserActivityListeners.finish.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

final class ActivityClickForwarder implements View.OnClickListener {

    public static View.OnClickListener create(final Activity activity) {
        return new ActivityClickForwarder(activity);
    }

    /**
     * Set once in the constructor, so every click on any view sharing this listener reaches the
     * same Activity.
     */
    private final Activity activity;

    private ActivityClickForwarder(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        MainVisualizationFragment.PartChooserActivityListeners.finish(this.activity, view);
    }
}
