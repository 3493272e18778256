/*
 * Stateless click listener used as one shared instance; each click passes the view to
 * VisualizationControls.setTemporaryModeOrValidate.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class SingletonClickForwarderF implements View.OnClickListener {

    /**
     * It holds no fields, so one instance serves every view.
     */
    private static final SingletonClickForwarderF INSTANCE =
            new SingletonClickForwarderF();

    private SingletonClickForwarderF() {
        // empty constructor
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View view) {
        VisualizationControls.setTemporaryModeOrValidate(view);
    }
}
