/*
 * Binds a CartFragment and one SendTarget so that step dialog buttons reach
 * CartFragment.onStepDialogClick together with the target. There the negative button resets that
 * target's process. CartFragment builds one instance per target in setDisplayMode.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.DialogInterface;

/**
 * Click listener of the dialogs shown during a send process.
 */
final class StepDialogClickListener implements DialogInterface.OnClickListener {

    private final CartFragment fragment;
    private final CartFragment.SendTarget target;

    private StepDialogClickListener(final CartFragment fragment, final CartFragment.SendTarget target) {
        this.fragment = fragment;
        this.target = target;
    }

    public static DialogInterface.OnClickListener create(
            final CartFragment fragment, final CartFragment.SendTarget target) {
        return new StepDialogClickListener(fragment, target);
    }

    @Override public final void onClick(final DialogInterface dialog, final int button) {
        CartFragment.onStepDialogClick(fragment, target, dialog, button);
    }
}
