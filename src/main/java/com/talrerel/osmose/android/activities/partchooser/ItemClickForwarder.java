/*
 * Click listener bound to one ControlButton; each click passes that button and the clicked view to
 * VisualizationControls.activateOrCancel.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class ItemClickForwarder implements View.OnClickListener {

    /**
     * Set in the constructor, so each instance serves just one control button.
     */
    private final VisualizationControls.ControlButton item;

    private ItemClickForwarder(final VisualizationControls.ControlButton item) {
        this.item = item;
    }

    public static View.OnClickListener create(final VisualizationControls.ControlButton item) {
        return new ItemClickForwarder(item);
    }

    @Override
    public final void onClick(final View view) {
        VisualizationControls.activateOrCancel(item, view);
    }
}
