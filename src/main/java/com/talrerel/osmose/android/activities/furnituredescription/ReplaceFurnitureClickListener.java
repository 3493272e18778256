/*
 * Turns a tap on a view into a request to the catalog controller to replace one piece of
 * furniture; the furniture is fixed when create builds the listener, so every click targets that
 * same one.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.view.View;

import com.talrerel.osmose.android.mvp.catalog.controller.CatalogController;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Remplace un meuble
 */
final class ReplaceFurnitureClickListener implements View.OnClickListener {

    private final CatalogController controller;
    private final Furniture furniture;

    private ReplaceFurnitureClickListener(final CatalogController controller, final Furniture furniture) {
        this.controller = controller;
        this.furniture = furniture;
    }

    /**
     * The factory returns the plain listener type, so callers never depend on this class.
     */
    public static View.OnClickListener create(final CatalogController controller, final Furniture furniture) {
        return new ReplaceFurnitureClickListener(controller, furniture);
    }

    @Override
    public final void onClick(final View view) {
        controller.replaceFurniture(furniture);
    }
}
