/*
 * Click handler that asks its RecapFragment's controller to return to the list. The controller
 * field is read at click time, not captured when the handler is created.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class BackToListClickListener implements View.OnClickListener {

    private final RecapFragment fragment;

    private BackToListClickListener(final RecapFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final RecapFragment fragment) {
        return new BackToListClickListener(fragment);
    }

    @Override
    public final void onClick(final View v) {
        fragment.controller.backToList();
    }

}
