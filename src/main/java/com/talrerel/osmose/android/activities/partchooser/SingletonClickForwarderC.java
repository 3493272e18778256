/*
 * Stateless click listener used as one shared instance; each click passes the view to
 * PartChooserActivityListeners.hidePaneC.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class SingletonClickForwarderC implements View.OnClickListener {

    /**
     * It holds no fields, so one instance serves every view.
     */
    private static final SingletonClickForwarderC INSTANCE =
            new SingletonClickForwarderC();

    private SingletonClickForwarderC() {
        // empty constructor
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View view) {
        MainVisualizationFragment.PartChooserActivityListeners.hidePaneC(view);
    }
}
