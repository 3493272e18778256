/*
 * Adapts an ActionCallback to a View click listener: each click runs execute on the callback
 * whatever view was clicked. SearchFormPanel uses it for the reset button.
 */
package com.talrerel.osmose.android.ui.screen;

import android.view.View;

import com.talrerel.osmose.core.e.function.ActionCallback;

final class ResetClickListener implements View.OnClickListener {
    private final ActionCallback listener;

    private ResetClickListener(final ActionCallback listener) {
        this.listener = listener;
    }

    public static View.OnClickListener create(final ActionCallback listener) {
        return new ResetClickListener(listener);
    }

    @Override
    public final void onClick(final View v) {
        listener.execute();
    }
}
