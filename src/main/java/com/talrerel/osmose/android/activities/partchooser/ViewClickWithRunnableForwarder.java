/*
 * Click listener that keeps an owner, a fixed view and a Runnable, and on each click passes all
 * three plus the clicked view to PartChooserActivityListeners.handleViewClick.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class ViewClickWithRunnableForwarder implements View.OnClickListener {

    private final MainVisualizationFragment.PartChooserActivityListeners owner;
    /**
     * Chosen at creation and may differ from the view that is clicked.
     */
    private final View view;
    private final Runnable runnable;

    private ViewClickWithRunnableForwarder(
            final MainVisualizationFragment.PartChooserActivityListeners owner,
            final View view,
            final Runnable runnable
    ) {
        this.owner = owner;
        this.view = view;
        this.runnable = runnable;
    }

    public static View.OnClickListener create(
            final MainVisualizationFragment.PartChooserActivityListeners owner,
            final View view,
            final Runnable runnable
    ) {
        return new ViewClickWithRunnableForwarder(owner, view, runnable);
    }

    @Override
    public final void onClick(final View view) {
        // Both views are passed: this.view is the one captured at creation, and the parameter is
        // the view actually clicked.
        MainVisualizationFragment.PartChooserActivityListeners.handleViewClick(owner, this.view, runnable, view);
    }
}
