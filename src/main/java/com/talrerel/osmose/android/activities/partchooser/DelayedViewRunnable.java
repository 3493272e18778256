/*
 * Runnable that pairs a PartChooserActivityListeners owner with a view and, when run, passes both
 * to smoothlyMoveTo.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class DelayedViewRunnable implements Runnable {

    private final MainVisualizationFragment.PartChooserActivityListeners owner;
    /**
     * Fixed at creation, so a later run moves toward this view and not toward whatever view is
     * current at that point.
     */
    private final View view;

    private DelayedViewRunnable(
            final MainVisualizationFragment.PartChooserActivityListeners owner,
            final View view
    ) {
        this.owner = owner;
        this.view = view;
    }

    public static Runnable create(
            final MainVisualizationFragment.PartChooserActivityListeners owner,
            final View view
    ) {
        return new DelayedViewRunnable(owner, view);
    }

    @Override
    public final void run() {
        MainVisualizationFragment.PartChooserActivityListeners.smoothlyMoveTo(owner, view);
    }
}
