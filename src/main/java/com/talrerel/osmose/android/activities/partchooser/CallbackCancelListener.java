/*
 * Adapts a dialog's cancel event to an optional completion callback, so cancelling a busy dialog
 * still completes the waiting action.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.DialogInterface;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.e.function.ActionCallback;

/** Runs a busy dialog's callback when the dialog is cancelled. */
public final class CallbackCancelListener implements DialogInterface.OnCancelListener {
    private final Optional<ActionCallback> callback;

    private CallbackCancelListener(final Optional<ActionCallback> callback) {
        this.callback = callback;
    }

    public static DialogInterface.OnCancelListener create(final Optional<ActionCallback> callback) {
        return new CallbackCancelListener(callback);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Calls onComplete only when the callback is present; an absent callback makes the cancel
        // do nothing more.
        PartChooserScreen.invokeCallback(callback);
    }
}
