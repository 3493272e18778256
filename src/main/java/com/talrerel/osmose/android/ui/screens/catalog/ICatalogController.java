package com.talrerel.osmose.android.ui.screens.catalog;

import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import java.util.Arrays;

/**
 * The controller of a catalog screen, as its fragments see it: the navigation stack and search of
 * the screen (its view state), where it is shown, and the catalog actions.
 */
public interface ICatalogController {

    /** Buttons of the catalog screen. */
    enum ButtonType { BACK, SEARCH, SEE_ALL }

    /** Where the catalog is shown, and which of its buttons it offers there. */
    enum Placement {
        DRAWER(true, true, true),
        VISUALIZATION(true, true, true),
        HOME(true, true, true),
        FULLSCREEN(true, true, true);

        public final boolean displayBackButton;
        public final boolean displaySearchButton;
        public final boolean displaySeeAllButton;

        Placement(final boolean displayBackButton, final boolean displaySearchButton, final boolean displaySeeAllButton) {
            this.displayBackButton = displayBackButton;
            this.displaySearchButton = displaySearchButton;
            this.displaySeeAllButton = displaySeeAllButton;
        }
    }

    /**
     * State of a catalog screen: its navigation stack, the search typed in, the state of its
     * buttons (enabled: shown; selected: active), the height of its header and the space kept below
     * its lists.
     */
    class Views extends SearchFormView.SearchState<NavigationState, ButtonType> {
        public FragmentStack<NavigationState> navigation;
        public FragmentManager fragmentManager;
        public final SearchFormView.SearchFieldFiller<FurnitureLoader.SearchField> searchFiller =
                new SearchFormView.SearchFieldFiller<>();
        public int headerHeight;
        public int bottomSpace;

        /** A search criterion is set. */
        public boolean isSearchActivated() {
            return searchFiller.isSearchActivated(Arrays.asList(FurnitureLoader.SearchField.values()));
        }
    }

    void register(Object listener);

    void unregister(Object listener);

    Placement getDisplayMode();

    Views getViewState();

    /** Binds the screen: its navigation stack shows in the container, below the given padding. */
    void setup(int padding, int containerId, BaseCatalogFragment.DisplayMode displayMode, FragmentManager fragmentManager);

    /** Shows the current state again, after the screen was recreated with its stack. */
    default void resetState() {
        final NavigationState current = getViewState().navigation.current();
        if (current != null) {
            getViewState().navigation.show(current, false);
        }
    }

    default void onSearchClicked(final NavigationState state) {
        openSearchResults(state);
    }

    default void onSeeAllClicked(final NavigationState state) {
        openChildren(state);
    }

    /** While items are selected, the screen's buttons are turned off. */
    default void onSelectionStarted() {
        for (final ButtonType button : ButtonType.values()) {
            getViewState().buttonStates.setOverride(button);
        }
    }

    default void onSelectionEnded() {
        for (final ButtonType button : ButtonType.values()) {
            getViewState().buttonStates.clearOverride(button);
        }
    }

    DescriptionPresenter createDatasheet();

    /** The presenter of this catalog's datasheets. */
    default DescriptionPresenter getDescriptionPresenter() {
        return DescriptionPresenter.of(this);
    }

    ParametricController getParametricState();

    Optional<ParametricInformation> getParametricInformation();

    void notifyListeners();

    void openCatalog(Catalog catalog);

    void openCategory(NavigationState state, Optional<Category> category);

    void openChildren(NavigationState origin);

    void openSearchResults(NavigationState origin);

    void openFurniture(Furniture furniture);

    void addToCart(Furniture furniture, boolean parametric);

    void toggleBookmark(Furniture furniture);

    void visualize(Furniture furniture, boolean parametric);

    void openUrl(Furniture furniture);

    void openServerCapture(ServerCapture capture);
}
