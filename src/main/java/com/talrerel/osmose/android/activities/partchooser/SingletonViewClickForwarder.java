/*
 * Stateless click listener used as one shared instance; each click passes the view to
 * PartChooserActivityListeners.updateToolbarAppearance.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class SingletonViewClickForwarder implements View.OnClickListener {

    /**
     * It holds no fields, so one instance serves every view.
     */
    private static final SingletonViewClickForwarder INSTANCE =
            new SingletonViewClickForwarder();

    private SingletonViewClickForwarder() {
        // empty constructor
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View view) {
        MainVisualizationFragment.PartChooserActivityListeners.updateToolbarAppearance(view);
    }
}
