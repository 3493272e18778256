/*
 * Binds a CartFragment and one SendTarget so that cancelling a step dialog reaches
 * CartFragment.onStepDialogCancel, which resets that target's process. CartFragment builds one
 * instance per target in setDisplayMode.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.DialogInterface;

/**
 * Cancel listener of the dialogs shown during a send process.
 */
final class StepDialogCancelListener implements DialogInterface.OnCancelListener {

    private final CartFragment fragment;
    private final CartFragment.SendTarget target;

    private StepDialogCancelListener(final CartFragment fragment, final CartFragment.SendTarget target) {
        this.fragment = fragment;
        this.target = target;
    }

    public static DialogInterface.OnCancelListener create(final CartFragment fragment, final CartFragment.SendTarget target) {
        return new StepDialogCancelListener(fragment, target);
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        CartFragment.onStepDialogCancel(fragment, target, dialog);
    }
}
