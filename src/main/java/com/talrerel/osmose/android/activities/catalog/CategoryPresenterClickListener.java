/*
 * Forwards each click, together with the clicked view, to
 * CatalogFurnitureFragment.handlePresenterClick for the fragment given to create. The private
 * constructor leaves create as the only way to obtain one, and the listener keeps that fragment
 * for as long as it is registered.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Binds {@link
 * CatalogFurnitureFragment#handlePresenterClick(CatalogFurnitureFragment,
 * View)} to the presenter click event.
 */
final class CategoryPresenterClickListener implements View.OnClickListener {

    /**
     * The fragment passed along with every click.
     */
    private final CatalogFurnitureFragment presenter;

    private CategoryPresenterClickListener(
            @NonNull final CatalogFurnitureFragment presenter) {
        this.presenter = presenter;
    }

    @NonNull
    public static View.OnClickListener create(
            @NonNull final CatalogFurnitureFragment presenter) {
        return new CategoryPresenterClickListener(presenter);
    }

    @Override
    public final void onClick(final View view) {
        CatalogFurnitureFragment.handlePresenterClick(presenter, view);
    }

}
