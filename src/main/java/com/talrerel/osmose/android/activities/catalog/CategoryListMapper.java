/*
 * Casts its input to a List and returns CatalogFurnitureFragment.toItems for it, through one
 * shared raw RxJava Function instance. Any input that is not a List fails with a
 * ClassCastException.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.support.annotation.NonNull;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Maps a list through {@link CatalogFurnitureFragment}.
 */
final class CategoryListMapper implements Function {

    private static final CategoryListMapper INSTANCE
            = new CategoryListMapper();

    private CategoryListMapper() {
        // Use getInstance!
    }

    @NonNull
    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object categoryRows) {
        return CatalogFurnitureFragment.toItems((List) categoryRows);
    }

}
