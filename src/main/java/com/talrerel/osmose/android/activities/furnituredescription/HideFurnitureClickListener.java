/*
 * Turns a tap on a view into a request to the catalog controller to hide one piece of furniture;
 * the furniture is fixed when create builds the listener, so every click targets that same one.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.view.View;

import com.talrerel.osmose.android.mvp.catalog.controller.CatalogController;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Cache le meuble.
 */
final class HideFurnitureClickListener implements View.OnClickListener {

    private final CatalogController controller;
    private final Furniture furniture;

    private HideFurnitureClickListener(final CatalogController controller, final Furniture furniture) {
        this.controller = controller;
        this.furniture = furniture;
    }

    /**
     * The factory returns the plain listener type, so callers never depend on this class.
     */
    public static View.OnClickListener create(final CatalogController controller, final Furniture furniture) {
        return new HideFurnitureClickListener(controller, furniture);
    }

    @Override
    public final void onClick(final View view) {
        // The false flag is passed unchanged on every click.
        controller.hideFurniture(furniture, false);
    }
}
