package com.talrerel.osmose.android.activities.cart;

import android.view.View;

import com.talrerel.osmose.android.util.Bookmarks;

/**
 * Click handler for the crouton button shown after a bookmark toggle. It opens the bookmarks
 * screen.
 */
final class CatalogClickListener implements View.OnClickListener {

    private final CatalogController controller;

    private CatalogClickListener(CatalogController menu) {
        controller = menu;
    }


    public static View.OnClickListener create(CatalogController menu) {
        return new CatalogClickListener(menu);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(View v) {
        // The controller's activity is read at click time, not when the listener was created.
        Bookmarks.open(controller.activity, controller.activity);
    }
}
