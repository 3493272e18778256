/*
 * Stateless click listener used as one shared instance; each click passes the view to
 * VisualizationControls.setTemporaryModeOrHide.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class SingletonClickForwarderE implements View.OnClickListener {

    /**
     * It holds no fields, so one instance serves every view.
     */
    private static final SingletonClickForwarderE INSTANCE =
            new SingletonClickForwarderE();

    private SingletonClickForwarderE() {
        // empty constructor
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View view) {
        VisualizationControls.setTemporaryModeOrHide(view);
    }
}
