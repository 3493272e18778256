/*
 * Click handler that asks its RecapFragment's controller to open the cart, reading the controller
 * field at click time rather than at creation.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class OpenCartClickListener implements View.OnClickListener {

    private final RecapFragment fragment;

    private OpenCartClickListener(final RecapFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final RecapFragment fragment) {
        return new OpenCartClickListener(fragment);
    }

    @Override
    public final void onClick(final View v) {
        fragment.controller.openCart();
    }

}
