package com.talrerel.osmose.android.activities;

import com.talrerel.osmose.android.activities.cart.CatalogController;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.google.common.primitives.Longs;
import com.talrerel.osmose.android.activities.home.HomeFragment;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.HomeController;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.StoreModeTimer;

/** The home screen. */
public final class HomeActivity extends MainActivity {

    static final String STORE_MODE_RESTART_KEY = "STORE_MODE_RESTART";

    /**
     * Opens the home screen. A store mode restart (after the idle time) clears every other screen,
     * so the app starts again from home.
     */
    public static void start(final Activity activity, final boolean storeModeRestart) {
        final Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (storeModeRestart) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra(STORE_MODE_RESTART_KEY, storeModeRestart);
        activity.startActivity(intent);
    }

    /** Applies the store mode setting just stored: its timer starts or stops from this activity. */
    public static void setStoreMode(final Activity activity, final boolean enable) {
        StoreModeTimer.start(activity);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addController(ScreenFragment.ScreenType.HOME, new HomeController());
        addController(ScreenFragment.ScreenType.CATALOG_IN_HOME_PRIMARY, new CatalogController(ScreenFragment.ScreenType.CATALOG_IN_HOME_PRIMARY));
        if (savedInstanceState == null) {
            showFragment(ScreenFragment.ScreenType.HOME, new HomeFragment());
        }
        openDeepLink();
    }

    /**
     * A link received by LinkActivity opens once, after the start's sync: its last path segment
     * names a category, shown in the catalog; an unknown one shows why.
     */
    private void openDeepLink() {
        if (AppSettings.getBooleanParameter(LinkActivity.LINK_RECEIVED_KEY)) {
            AppSettings.setBooleanParameter(LinkActivity.LINK_RECEIVED_KEY, false);
            final Long categoryId = Longs.tryParse(Strings.nullToEmpty(
                Uri.parse(AppSettings.getStringParameter(this, LinkActivity.LINK_URI_KEY)).getLastPathSegment()));
            NavigationState.fromDeepLink(this, categoryId != null ? categoryId : -1L).subscribe(
                state -> CatalogActivity.start(this, state), error -> showError(error.getMessage()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.HOME);
    }
}
