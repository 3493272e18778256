package com.talrerel.osmose.android.activities;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.cart.CartFragment;
import com.talrerel.osmose.android.activities.cart.ChooserController;
import com.talrerel.osmose.android.activities.cart.ConfiguratorController;
import com.talrerel.osmose.android.activities.cart.ProjectController;
import com.talrerel.osmose.android.activities.partchooser.MainVisualizationFragment;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/**
 * The 3D configurator: its controller reads the configuration from the intent's extras and shows
 * the engine in the container. The visualization chrome (MainVisualizationFragment: controls,
 * toolboxes, panels, help and feedback) sits over it.
 */
public final class VisualizationActivity extends MainActivity {

    private final MainVisualizationFragment chrome = new MainVisualizationFragment();

    @Override
    public int getLayoutId() {
        return R.layout.activity_visualization;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addController(ScreenFragment.ScreenType.VISUALIZATION, new ConfiguratorController(ScreenFragment.ScreenType.VISUALIZATION));
        // The recap's sender: mails, quotes and the cart's send steps.
        final CartFragment sender = new CartFragment(ScreenFragment.ScreenType.SENDER_IN_ACTIVITY);
        addController(ScreenFragment.ScreenType.SENDER_IN_ACTIVITY, sender);
        sender.setDisplayMode(BaseCatalogFragment.DisplayMode.NORMAL);
        // The presenters of the part chooser's three screens (PartChooserFragment finds its own).
        addController(ScreenFragment.ScreenType.CHOOSER_THEMES, new ChooserController(ScreenFragment.ScreenType.CHOOSER_THEMES));
        addController(ScreenFragment.ScreenType.CHOOSER_SHADES, new ChooserController(ScreenFragment.ScreenType.CHOOSER_SHADES));
        addController(ScreenFragment.ScreenType.CHOOSER_ACCESSORIES,
            new ChooserController(ScreenFragment.ScreenType.CHOOSER_ACCESSORIES));
        // The projects screen of the project menu (ProjectMenuFragment).
        addController(ScreenFragment.ScreenType.PROJECTS_IN_ACTIVITY, new ProjectController(ScreenFragment.ScreenType.PROJECTS_IN_ACTIVITY));
        chrome.attach(findViewById(R.id.activity_root), savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        chrome.detach();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.CONFIGURATOR);
    }
}
