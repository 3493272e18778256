/*
 * Same shape as SettingsViewClickListener, but view clicks go to the static
 * SettingsController.onSecondaryViewClick with the controller captured by create.
 */
package com.talrerel.osmose.android.activities.cart;

import android.view.View;

final class SettingsViewClickListener2 implements View.OnClickListener {
    private final SettingsController controller;

    private SettingsViewClickListener2(final SettingsController controller) {
        this.controller = controller;
    }

    public static View.OnClickListener create(final SettingsController settingsController) {
        return new SettingsViewClickListener2(settingsController);
    }

    @Override public final void onClick(final View view) {
        SettingsController.onSecondaryViewClick(this.controller, view);
    }
}
