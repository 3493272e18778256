/*
 * Stateless checked-change listener used as one shared instance; each toggle passes the button and
 * its new state to TopViewHolder.broadcastClick.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.widget.CompoundButton;

final class CheckedChangeForwarder implements CompoundButton.OnCheckedChangeListener {

    /**
     * It holds no fields, so one instance can serve every button.
     */
    private static final CheckedChangeForwarder INSTANCE =
            new CheckedChangeForwarder();

    private CheckedChangeForwarder() {
        // empty constructor
    }

    public static CompoundButton.OnCheckedChangeListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onCheckedChanged(
            final CompoundButton view,
            final boolean isChecked
    ) {
        VisualizationControls.TopViewHolder.broadcastClick(view, isChecked);
    }
}
