/*
 * Forwards a view click, with the clicked view, to the static
 * SettingsController.onPrimaryViewClick along with the controller captured by create.
 */
package com.talrerel.osmose.android.activities.cart;

import android.view.View;

final class SettingsViewClickListener implements View.OnClickListener {
    private final SettingsController controller;

    private SettingsViewClickListener(final SettingsController controller) {
        this.controller = controller;
    }

    public static View.OnClickListener create(final SettingsController controller) {
        return new SettingsViewClickListener(controller);
    }

    @Override public final void onClick(final View view) {
        SettingsController.onPrimaryViewClick(this.controller, view);
    }
}
