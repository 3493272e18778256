/*
 * Opens the catalog screen in one of three forms chosen by intent extras: barcode search,
 * bookmarks, or a catalog at a serialized navigation state. The static starters build the intent.
 * onCreate reads the extras in that order, registers the matching catalog controller and shows the
 * fragment on a fresh start. onResume reports the analytics screen with the same precedence.
 */
package com.talrerel.osmose.android.activities;

import com.talrerel.osmose.android.activities.cart.CatalogController;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.catalog.BarcodeSearchFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.services.CatalogServices;

/** The catalog screen, opened at a navigation state. */
public final class CatalogActivity extends MainActivity {

    /**
     * Extra keys read back in onCreate and onResume; the barcode and bookmark flags are booleans
     * that default to false.
     */
    static final String NAVIGATION_STATE_KEY = "NAVIGATION_STATE";
    static final String BOOKMARKS_KEY = "BOOKMARKS";
    static final String BARCODES_KEY = "BARCODES";

    /** Opens the catalog at the given navigation state. */
    public static void start(final Activity activity, final NavigationState state) {
        final Intent intent = new Intent(activity, CatalogActivity.class);
        // The state travels as a Serializable extra and is read back with getSerializableExtra.
        intent.putExtra(NAVIGATION_STATE_KEY, state);
        activity.startActivity(intent);
    }

    /** Opens the datasheet of a furniture in its catalog, with a configuration name when given. */
    public static void start(final Activity activity, final Furniture furniture, final Optional<String> configurationName) {
        // Builds the state from the furniture's catalog, the company found for that catalog, the
        // furniture id and the optional configuration name.
        start(activity, new NavigationState(furniture.catalog(),
            CatalogServices.instance.findCompany(furniture.catalog()), furniture.id(), configurationName));
    }

    public static void open(final Activity activity, final NavigationState state) {
        start(activity, state);
    }

    /** Opens the barcode search (ScreenType.BARCODES): a code read opens its furniture's datasheet. */
    public static void openBarcodes(final Activity activity) {
        activity.startActivity(new Intent(activity, CatalogActivity.class).putExtra(BARCODES_KEY, true));
    }

    /** Opens the bookmarks: the catalog screen of the bookmarks type lists the bookmarked furniture. */
    public static void openBookmarks(final Activity activity) {
        activity.startActivity(new Intent(activity, CatalogActivity.class).putExtra(BOOKMARKS_KEY, true));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Barcodes take precedence, so with both flags set the barcode search opens. This form
        // registers no controller.
        if (getIntent().getBooleanExtra(BARCODES_KEY, false)) {
            // After a recreation the fragment manager restores the shown fragment, so a new one is
            // shown only on a fresh start.
            if (savedInstanceState == null) {
                showFragment(ScreenFragment.ScreenType.BARCODES, new BarcodeSearchFragment());
            }
            return;
        }
        if (getIntent().getBooleanExtra(BOOKMARKS_KEY, false)) {
            // The controller is added on every creation, because the controller table lives in
            // memory while fragments are restored. It is added before showFragment, whose
            // commitNow attaches the fragment at once.
            addController(ScreenFragment.ScreenType.BOOKMARKS_IN_ACTIVITY, new CatalogController(ScreenFragment.ScreenType.BOOKMARKS_IN_ACTIVITY));
            if (savedInstanceState == null) {
                final Catalog catalog = CacheContext.catalogs().getCatalog(false);
                showFragment(ScreenFragment.ScreenType.BOOKMARKS_IN_ACTIVITY, CatalogFragment.newInstance(0, ScreenFragment.ScreenType.BOOKMARKS_IN_ACTIVITY,
                    false, new NavigationState(catalog, CatalogServices.instance.findCompany(catalog), NavigationState.DisplayMode.ALL_CHILDREN)));
            }
            return;
        }
        addController(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY, new CatalogController(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY));
        if (savedInstanceState == null) {
            // Null when the intent has no such extra.
            final NavigationState state = (NavigationState) getIntent().getSerializableExtra(NAVIGATION_STATE_KEY);
            showFragment(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY,
                CatalogFragment.newInstance(0, ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY, false, state));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the same flags in the same order as onCreate, so the reported screen matches the
        // form shown.
        AnalyticsFacade.sendScreenView(getIntent().getBooleanExtra(BARCODES_KEY, false) ? AnalyticsFacade.AnalyticsScreen.QRCODE
            : getIntent().getBooleanExtra(BOOKMARKS_KEY, false) ? AnalyticsFacade.AnalyticsScreen.FAVORITE : AnalyticsFacade.AnalyticsScreen.CATALOG);
    }
}
