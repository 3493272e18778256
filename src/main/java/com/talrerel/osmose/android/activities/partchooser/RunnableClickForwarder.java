/*
 * Click listener holding one Runnable; each click passes it with the clicked view to
 * PartChooserActivityListeners.callRunnable, which decides how it is run.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class RunnableClickForwarder implements View.OnClickListener {

    /**
     * Fixed at creation, so every click through this listener hands over the same Runnable.
     */
    private final Runnable runnable;

    private RunnableClickForwarder(final Runnable runnable) {
        this.runnable = runnable;
    }

    public static View.OnClickListener create(final Runnable runnable) {
        return new RunnableClickForwarder(runnable);
    }

    @Override
    public final void onClick(final View view) {
        MainVisualizationFragment.PartChooserActivityListeners.callRunnable(runnable, view);
    }
}
