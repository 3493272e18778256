/*
 * Forwards button presses of the empty-cart dialog, with the dialog and button code, to
 * CartFragment.onEmptyCartDialogClick for the fragment given to create. There the negative button
 * keeps the cart and the positive button clears it.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.DialogInterface;

/**
 * Click listener of the dialog offering to empty the cart.
 */
final class CartDialogClickListener implements DialogInterface.OnClickListener {
    private final CartFragment fragment;

    private CartDialogClickListener(final CartFragment fragment) {
        this.fragment = fragment;
    }

    public static DialogInterface.OnClickListener create(final CartFragment fragment) {
        return new CartDialogClickListener(fragment);
    }

    @Override public final void onClick(final DialogInterface dialog, final int button) {
        CartFragment.onEmptyCartDialogClick(fragment, dialog, button);
    }
}
