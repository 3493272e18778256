package com.talrerel.osmose.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one catalog screen in the app's activity, with a catalog controller that records what the
 * screen asks of it (standing in for the catalog controller of the cart package, not built yet).
 */
public final class CatalogHostActivity extends MainActivity {

    public static final ScreenFragment.ScreenType TYPE = ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY;

    /** The calls the screens made, e.g. "openCategory Sofas". */
    public final List<String> calls = new ArrayList<>();
    public final RecordingController controller = new RecordingController();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addController(TYPE, controller);
    }

    public void show(final Fragment fragment) {
        showFragment(TYPE, fragment);
    }

    /** The catalog controller: records the screen's requests. */
    public final class RecordingController implements ICatalogController, ScreenFragment {
        private final Views views = new Views();

        @Override public void register(final Object listener) { }
        @Override public void unregister(final Object listener) { }
        @Override public Placement getDisplayMode() { return Placement.FULLSCREEN; }
        @Override public Views getViewState() { return views; }
        @Override public void setup(final int padding, final int containerId, final BaseCatalogFragment.DisplayMode mode,
                                    final FragmentManager fragmentManager) { }
        @Override public DescriptionPresenter createDatasheet() { return getDescriptionPresenter(); }
        private final ParametricController.ParametricState parametric = new ParametricController.ParametricState();
        @Override public ParametricController getParametricState() {
            return new ParametricController() {
                @Override public ParametricState getState() { return parametric; }
                @Override public void onItemCountRequested(final NavigationState state) { calls.add("onItemCountRequested"); }
                @Override public void onEndAction(final NavigationState state) { calls.add("onEndAction"); }
            };
        }
        @Override public Optional<ParametricInformation> getParametricInformation() { return Optional.absent(); }
        @Override public void notifyListeners() { }
        @Override public void openCatalog(final Catalog catalog) { calls.add("openCatalog " + catalog.name()); }
        @Override public void openCategory(final NavigationState state, final Optional<Category> category) {
            calls.add("openCategory " + category.get().name());
        }
        @Override public void openChildren(final NavigationState origin) { calls.add("openChildren"); }
        @Override public void openSearchResults(final NavigationState origin) { calls.add("openSearchResults"); }
        @Override public void openFurniture(final Furniture furniture) { calls.add("openFurniture " + furniture.name()); }
        @Override public void addToCart(final Furniture furniture, final boolean parametric) { calls.add("addToCart " + furniture.name()); }
        @Override public void toggleBookmark(final Furniture furniture) { calls.add("toggleBookmark " + furniture.name()); }
        @Override public void visualize(final Furniture furniture, final boolean parametric) { calls.add("visualize " + furniture.name()); }
        @Override public void openUrl(final Furniture furniture) { calls.add("openUrl " + furniture.name()); }
        @Override public void openServerCapture(final ServerCapture capture) { calls.add("openServerCapture"); }
        @Override public void onStart() { }
        @Override public void restoreState(final Bundle savedInstanceState) { }
        @Override public void attachActivity(final BaseActivity activity) { }
        @Override public void onStop() { }
        @Override public void saveState(final Bundle outState) { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onDestroy() { }
        @Override public boolean handleBackPress() { return false; }
    }
}
