/*
 * Turns a tap on a view into a request to the catalog controller to add one piece of furniture to
 * the cart, and each click passes the furniture captured when create built the listener.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.view.View;

import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Ajoute un meuble
 */
final class AddFurnitureClickListener implements View.OnClickListener {

    private final ICatalogController controller;
    private final Furniture furniture;

    private AddFurnitureClickListener(final ICatalogController controller, final Furniture furniture) {
        this.controller = controller;
        this.furniture = furniture;
    }

    /**
     * The factory returns the plain listener type, so callers never depend on this class.
     */
    public static View.OnClickListener create(final ICatalogController controller, final Furniture furniture) {
        return new AddFurnitureClickListener(controller, furniture);
    }

    @Override
    public final void onClick(final View view) {
        // The false flag is passed unchanged on every click.
        controller.addToCart(furniture, false);
    }
}
