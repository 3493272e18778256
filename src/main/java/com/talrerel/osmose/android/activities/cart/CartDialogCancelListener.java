/*
 * Forwards cancellation of the empty-cart dialog to CartFragment.onEmptyCartDialogCancel with the
 * fragment given to create. That call drops every pending empty-cart flag and leaves the cart as
 * it is.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.DialogInterface;

/**
 * Cancel listener of the dialog offering to empty the cart.
 */
final class CartDialogCancelListener implements DialogInterface.OnCancelListener {
    private final CartFragment fragment;

    private CartDialogCancelListener(final CartFragment fragment) {
        this.fragment = fragment;
    }

    public static DialogInterface.OnCancelListener create(final CartFragment fragment) {
        return new CartDialogCancelListener(fragment);
    }

    @Override public final void onCancel(final DialogInterface dialog) {
        CartFragment.onEmptyCartDialogCancel(fragment, dialog);
    }
}
