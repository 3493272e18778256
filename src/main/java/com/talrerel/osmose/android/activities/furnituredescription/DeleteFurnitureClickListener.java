/*
 * Turns a tap on a view into a request to the catalog controller to delete one piece of furniture;
 * the furniture is fixed when create builds the listener, so every click targets that same one.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.view.View;

import com.talrerel.osmose.android.mvp.catalog.controller.CatalogController;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Supprimer un meuble
 */
final class DeleteFurnitureClickListener implements View.OnClickListener {

    private final CatalogController controller;
    private final Furniture furniture;

    private DeleteFurnitureClickListener(final CatalogController controller, final Furniture furniture) {
        this.controller = controller;
        this.furniture = furniture;
    }

    /**
     * The factory returns the plain listener type, so callers never depend on this class.
     */
    public static View.OnClickListener create(final CatalogController controller, final Furniture furniture) {
        return new DeleteFurnitureClickListener(controller, furniture);
    }

    @Override
    public final void onClick(final View view) {
        controller.deleteFurniture(furniture);
    }
}
