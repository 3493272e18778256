/*
 * Stateless click listener used as one shared instance; each click passes the view to
 * VisualizationControls.setTemporaryModeOrCancel.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class SingletonClickForwarderD implements View.OnClickListener {

    /**
     * It holds no fields, so one instance serves every view.
     */
    private static final SingletonClickForwarderD INSTANCE =
            new SingletonClickForwarderD();

    private SingletonClickForwarderD() {
        // empty constructor
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View view) {
        VisualizationControls.setTemporaryModeOrCancel(view);
    }
}
