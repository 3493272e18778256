/*
 * Forwards a dialog button press, with the dialog and its button code, to the static
 * SettingsController.onDialogClick along with the controller captured by create.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.DialogInterface;

final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    private final SettingsController controller;

    private SettingsDialogClickListener(final SettingsController controller) {
        this.controller = controller;
    }

    public static DialogInterface.OnClickListener create(final SettingsController controller) {
        return new SettingsDialogClickListener(controller);
    }

    @Override public final void onClick(final DialogInterface dialog, final int button) {
        SettingsController.onDialogClick(this.controller, dialog, button);
    }
}
