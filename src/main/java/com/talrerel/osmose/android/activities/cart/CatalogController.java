/*
 * Drives a catalog screen. It chooses which buttons show for each navigation state and opens
 * catalogs, categories, children, search results and furniture: on the home placement it launches
 * CatalogActivity, otherwise it pushes a state onto its own CatalogNavigationStack. Furniture
 * configurations are fetched through ConfiguratorHelper and sent to the configurator, passing
 * first through parametric screens when needed. Parametric dimensions and quantities live in a
 * CatalogParametricController whose back link is set in attach and cleared in detach; they are
 * reset whenever the history no longer holds a PARAMETRIC_DIMENSIONS entry. Search fields and
 * parametric state go into the caller's bundle in saveState and come back in restoreState.
 */
package com.talrerel.osmose.android.activities.cart;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.MainActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.CatalogNavigationStack;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.ui.screens.catalog.CatalogListener;
import com.talrerel.osmose.android.ui.screens.catalog.DataListener;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.PackageUtils;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.e.function.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import io.reactivex.functions.Consumer;

/**
 * The type arguments bind the base controller to NavigationState history entries, ButtonType keys
 * for the button states and Views as the screen's view state.
 */
public final class CatalogController
        extends BaseController<
                NavigationState,
                ICatalogController.ButtonType,
                ICatalogController.Views
                >
        implements ICatalogController {

    /**
     * Both sets are hash sets, so a listener registered twice is held once and notified once.
     */
    private final Listeners listeners = new Listeners();
    /**
     * Created once per controller and kept across attach and detach, so entered dimensions outlive
     * a detach until onHistoryChanged clears them.
     */
    private final CatalogParametricController parametricState = new CatalogParametricController();

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Does nothing while detached. isCatalogList is true only for the direct children of a
     * categories list. For example, DIRECT_CHILDREN showing FURNITURES allows search but hides
     * see-all.
     */
    @Override
    final void onStateChanged(NavigationState mode) {
        if (isAttached()) {
            final boolean isCatalogList =
                    mode.displayMode == NavigationState.DisplayMode.DIRECT_CHILDREN
                    && mode.contentType == NavigationState.DisplayContent.CATEGORIES;

            // The back button's default follows the placement returned by getDisplayMode, not the
            // navigation state.
            screen.buttonStates.setDefaultState(ButtonType.BACK, getDisplayMode().displayBackButton);

            // Search needs three things at once: the resource flag, the placement flag, and either
            // a furniture list or the direct catalog list.
            screen.buttonStates.setDefaultState(
                    ButtonType.SEARCH,
                    getBoolean(R.bool.enable_furniture_search)
                    && getDisplayMode().displaySearchButton
                    && (mode.contentType == NavigationState.DisplayContent.FURNITURES || isCatalogList)
            );

            // The search button is drawn as selected only while search results are shown.
            screen.buttonStates.setSelectedState(
                    ButtonType.SEARCH, mode.displayMode == NavigationState.DisplayMode.SEARCH_RESULTS
            );

            // See-all is offered only on the direct categories list and only where the placement
            // allows it.
            screen.buttonStates.setDefaultState(
                    ButtonType.SEE_ALL,
                    getDisplayMode().displaySeeAllButton && isCatalogList
            );
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    final Enum[] getButtonTypes() {
        return ButtonType.values();
    }

    /**
     * The screen type fixes the placement from getDisplayMode and the datasheet chosen in
     * createDatasheet.
     */
    public CatalogController(ScreenFragment.ScreenType type) {
        super(type);
    }

    @Override
    final void initPresenter(Bundle savedInstanceState) {
        // One CatalogNavigationStack serves as both the items and the navigation of the screen, so
        // pushing a state updates both. The controller is passed in two of its parameters.
        this.screen.items = this.screen.navigation = new CatalogNavigationStack(
                savedInstanceState, containerId, this, this, type
        );
    }

    @Override
    final SearchFormView.SearchState<NavigationState, ButtonType> createViewState() {
        return new Views();
    }

    /**
     * The two instanceof checks are independent, so an object implementing both interfaces joins
     * both sets. Every listener is still handed to the base class.
     */
    @Override
    public final void register(Object listener) {
        if (listener instanceof CatalogListener) {
            listeners.catalogListeners.add((CatalogListener) listener);
        }
        if (listener instanceof DataListener) {
            listeners.dataListeners.add((DataListener) listener);
        }
        super.register(listener);
    }

    /**
     * Removes from both sets without type checks; removing an object that was never added leaves
     * the sets unchanged.
     */
    @Override
    public final void unregister(Object listener) {
        listeners.catalogListeners.remove(listener);
        listeners.dataListeners.remove(listener);
        super.unregister(listener);
    }

    /**
     * Maps each catalog type to the datasheet of the same placement and casts the fragment the
     * activity returns. Home and any other types throw IllegalArgumentException.
     */
    @Override
    public final DescriptionPresenter createDatasheet() {
        final ScreenFragment.ScreenType type;
        switch (this.type) {
            case CATALOG_IN_ACTIVITY:
                type = ScreenFragment.ScreenType.DATASHEET_IN_ACTIVITY;
                break;
            case CATALOG_IN_DRAWER:
                type = ScreenFragment.ScreenType.DATASHEET_IN_DRAWER;
                break;
            case CATALOG_IN_VISUALIZATION:
                type = ScreenFragment.ScreenType.DATASHEET_IN_VISUALIZATION;
                break;
            case CATALOG_REPLACEMENT_IN_VISUALIZATION:
                type = ScreenFragment.ScreenType.DATASHEET_REPLACEMENT_IN_VISUALIZATION;
                break;
            case CATALOG_SEARCH_IN_DRAWER:
                type = ScreenFragment.ScreenType.DATASHEET_SEARCH_IN_DRAWER;
                break;
            default:
                throw new IllegalArgumentException("Unsuported instance key : " + this.type);
        }
        return (DescriptionPresenter) activity.getFragment(type);
    }

    @Override
    public final ParametricController getParametricState() {
        return parametricState;
    }

    @Override
    public final Optional<ParametricInformation> getParametricInformation() {
        // Absent is returned, for example, when nothing was typed; dimensions alone without a
        // sufficient state also give absent.
        final ParametricController.ParametricState state = parametricState.state;
        // Information is produced only when some dimension or quantity was entered and the state
        // is sufficient. Otherwise the result is Optional.absent().
        final boolean parametricInformationIsNotEmpty = !state.dimensions.isEmpty() || !state.quantities.isEmpty();
        final boolean representsAParametricProject = state.isSufficient();
        final Optional<ParametricInformation> information;
        if (parametricInformationIsNotEmpty && representsAParametricProject) {
            if (!state.isSufficient()) {
                throw new IllegalStateException("Parametric information is not sufficient to be exported");
            }
            // Values go in the order depth, height, width, then item count, with dimensions
            // converted to float.
            information = Optional.of(new ParametricInformation(
                    state.getDimension(ParametricController.ParametricState.Dimension.DEPTH).get().floatValue(),
                    state.getDimension(ParametricController.ParametricState.Dimension.HEIGHT).get().floatValue(),
                    state.getDimension(ParametricController.ParametricState.Dimension.WIDTH).get().floatValue(),
                    state.getQuantity(ParametricController.ParametricState.Quantity.ITEM_COUNT).get()
            ));
        } else {
            information = Optional.absent();
        }
        return information;
    }

    @Override
    public final void attach(MainActivity activity) {
        super.attach(activity);
        // The parametric controller gets its back link only after the base attach has run.
        parametricState.controller = this;
    }

    @Override
    public final void saveState(Bundle bundle) {
        // Search fields are copied into a HashMap so the bundle gets a Serializable value. They
        // are nested under a prefixed key, while parametric state writes straight into the outer
        // bundle.
        final Bundle savedState = new Bundle();
        savedState.putSerializable(
                "Search_State", new HashMap<>(screen.searchFiller.stringFields())
        );
        bundle.putBundle(prefixed("CatalogController_SEARCH_KEY"), savedState);
        parametricState.saveState(bundle);
    }

    @Override
    public final void restoreState(Bundle savedState) {
        // Reads the key written by saveState; the unchecked cast relies on that method having
        // stored a HashMap there.
        final Bundle state = savedState.getBundle(
                prefixed("CatalogController_SEARCH_KEY")
        );
        @SuppressWarnings("unchecked")
        final SearchFormView.SearchFieldFiller<FurnitureLoader.SearchField> searchFiller =
                screen.searchFiller;
        // Without a saved search bundle the search fields are left as they are, but parametric
        // state is restored either way.
        if (state != null) {
            searchFiller.stringFields().putAll((HashMap<FurnitureLoader.SearchField, String>) state.getSerializable(
                            "Search_State"
                    )
            );
        }
        parametricState.restoreState(savedState);
    }

    @Override
    public final void detach() {
        super.detach();
        // Cleared after the base detach so the parametric controller holds no link to a detached
        // controller.
        parametricState.controller = null;
    }

    @Override
    protected final void onHistoryChanged(final ArrayList history) {
        // Once no entry in the history is a PARAMETRIC_DIMENSIONS screen, parametric input is
        // dropped. For example, [catalog, PARAMETRIC_DIMENSIONS, PARAMETRIC_ITEM_COUNT] keeps it,
        // while going back to [catalog] resets confirmed and clears dimensions and quantities.
        // Each entry is cast to NavigationState.
        super.onHistoryChanged(history);
        boolean resetParametricState = true;
        for (final Object item : history) {
            if (((NavigationState) item).displayMode.equals(NavigationState.DisplayMode.PARAMETRIC_DIMENSIONS)) {
                resetParametricState = false;
                break;
            }
        }
        if (resetParametricState) {
            final ParametricController.ParametricState state = parametricState.getState();
            state.confirmed = false;
            state.dimensions.clear();
            state.quantities.clear();
        }
    }

    @Override
    public final Views getViewState() {
        return screen;
    }

    /**
     * Only data listeners are told of data changes; catalog listeners are reached from
     * openSearchResults.
     */
    @Override
    public final void notifyListeners() {
        for (final DataListener listener : listeners.dataListeners) {
            listener.onDataChanged();
        }
    }

    @Override
    public final Placement getDisplayMode() {
        // Two screen types map to each of DRAWER, VISUALIZATION and HOME; every other type,
        // CATALOG_IN_ACTIVITY among them, falls to FULLSCREEN.
        final Placement mode;
        switch (type) {
            case CATALOG_IN_DRAWER:
            case CATALOG_SEARCH_IN_DRAWER:
                mode = Placement.DRAWER;
                break;
            case CATALOG_IN_VISUALIZATION:
            case CATALOG_REPLACEMENT_IN_VISUALIZATION:
                mode = Placement.VISUALIZATION;
                break;
            case CATALOG_IN_HOME_PRIMARY:
            case CATALOG_IN_HOME_SECONDARY:
                mode = Placement.HOME;
                break;
            default:
                mode = Placement.FULLSCREEN;
        }
        return mode;
    }

    @Override
    public final void openCatalog(final Catalog catalog) {
        // Does nothing once the activity is stopped. Unlike the other open methods it does not
        // check isAttached.
        if (!activity.isStopped()) {
            final Company company = CatalogServices.instance.findCompany(catalog);
            if (company != null) {
                final NavigationState current = getViewState().navigation.current();
                final NavigationState.DisplayMode displayMode;
                // A catalog picked from the catalogs-for-search list opens straight into search
                // results; otherwise it shows its direct children.
                displayMode = current != null && current.displayMode.equals(NavigationState.DisplayMode.CATALOGS_FOR_SEARCH)
                        ? NavigationState.DisplayMode.SEARCH_RESULTS : NavigationState.DisplayMode.DIRECT_CHILDREN;
                final NavigationState state = new NavigationState(catalog, company, displayMode);
                // On the home placement the state is handed to a new CatalogActivity instead of
                // this screen's stack.
                if (getDisplayMode() == Placement.HOME) {
                    CatalogActivity.open(activity, state);
                } else {
                    screen.navigation.show(state, false);
                }
            } else {
                // A catalog with no known company is reported with the catalog attached, and
                // nothing is opened.
                activity.showError(ErrorReport.of(new NullPointerException("Cannot find company of catalog !"))
                        .with(catalog).withMessage(getString(R.string.error_catalog)).report
                );
            }
        }
    }

    @Override
    public final void openCategory(NavigationState state, Optional<Category> category) {
        if (isAttached() && !activity.isStopped()) {
            Catalog catalog = state.catalog;
            Company company = state.company;
            // When the state lacks a catalog, or lacks a company while a category is given, the
            // catalog is looked up from the category id and the company from that catalog.
            if (catalog == null || (company == null && category.isPresent())) {
                catalog = CacheContext.catalogs().getCategoriesCatalog(category.get().id());
                company = CatalogServices.instance.findCompany(catalog);
            }
            // If either is still missing after the lookup, an error is shown and nothing is
            // opened.
            if (catalog == null || company == null) {
                activity.showError(ErrorReport.of(new IllegalArgumentException(getString(R.string.error_catalog))).report);
                return;
            }
            // A category marked as a parametric entry point opens the parametric screens; any
            // other opens its direct children.
            state = category.isPresent() && category.get().isParametricEntryPoint()
                    ? NavigationState.forParametric(catalog, company, category.get())
                    : new NavigationState(catalog, company, category, NavigationState.DisplayMode.DIRECT_CHILDREN);
            if (getDisplayMode() == Placement.HOME) {
                CatalogActivity.open(activity, state);
            } else {
                screen.navigation.show(state, false);
            }
        }
    }

    @Override
    public final void openChildren(NavigationState origin) {
        if (isAttached() && !activity.isStopped()) {
            // Copies the origin into a state that lists all children instead of only direct ones.
            final NavigationState state = new NavigationState(origin, NavigationState.DisplayMode.ALL_CHILDREN);
            if (getDisplayMode() == Placement.HOME) {
                CatalogActivity.open(activity, state);
            } else {
                screen.navigation.show(state, false);
            }
        }
    }

    @Override
    public final void openSearchResults(final NavigationState origin) {
        if (isAttached() && !activity.isStopped()) {
            // Already on search results: catalog listeners are asked to show the search form
            // instead of pushing a second results state.
            if (origin.displayMode == NavigationState.DisplayMode.SEARCH_RESULTS) {
                for (final CatalogListener listener : listeners.catalogListeners) {
                    listener.showSearch();
                }
            } else {
                screen.navigation.show(new NavigationState(origin, NavigationState.DisplayMode.SEARCH_RESULTS), false);
            }
        }
    }

    @Override
    public final void openFurniture(final Furniture furniture) {
        if (isAttached() && !activity.isStopped()) {
            final NavigationState currentState = getViewState().navigation.current();
            // The new state reuses the catalog and company of the entry on top of the stack, which
            // must not be null, with the furniture id and no configuration.
            final NavigationState state = new NavigationState(
                    currentState.catalog, currentState.company, furniture.id(), Optional.absent()
            );
            // CATALOG_IN_ACTIVITY and the catalogs beside the 3D view show the furniture in their own
            // stack; in the configurator a furniture of the collection shown replaces the selection
            // at once. Every other type opens CatalogActivity.
            if (getDisplayMode() == Placement.VISUALIZATION
                    && currentState.displayMode == NavigationState.DisplayMode.COLLECTION) {
                visualize(furniture, false);
            } else if (type != ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY && getDisplayMode() != Placement.VISUALIZATION) {
                CatalogActivity.open(activity, state);
            } else {
                screen.navigation.show(state, false);
            }
        }
    }

    @Override
    public final void addToCart(final Furniture furniture, final boolean parametric) {
        final Optional<NavigationState> backTo;
        // For a parametric add, the stack is walked from the top down to the first entry that is
        // not a parametric screen. For example, [catalog, category, PARAMETRIC_DIMENSIONS,
        // PARAMETRIC_ITEM_COUNT] gives the category entry. If every entry is parametric the bottom
        // entry is kept, and an empty stack gives absent.
        if (parametric) {
            final ArrayList<NavigationState> items = getViewState().navigation.items;
            NavigationState last = null;
            for (int i = items.size() - 1; i >= 0; i--) {
                last = items.get(i);
                if (last.displayMode != NavigationState.DisplayMode.PARAMETRIC_DIMENSIONS
                        && last.displayMode != NavigationState.DisplayMode.PARAMETRIC_ITEM_COUNT) {
                    break;
                }
            }
            backTo = Optional.fromNullable(last);
        } else {
            backTo = Optional.absent();
        }

        // The project is opened only after the configuration loads, with the current parametric
        // information; the stack then returns to the entry found above.
        loadConfiguration(
                furniture.id(), parametric, new Transform<Configuration>() {
                    @Override
                    public void apply(final Configuration configuration) {
                        ProjectOpener.open(
                                subscriptions, activity, activity, furniture.id(), getParametricInformation()
                        );
                        if (backTo.isPresent()) {
                            ((FragmentStack) getViewState().navigation).show(
                                    backTo.get(), false
                            );
                        }
                    }
                }, NavigationState.ConfigurationAction.ADD_TO_CART
        );
    }

    @Override
    public final void toggleBookmark(final Furniture furniture) {
        // The callback receives whether the furniture is now bookmarked and picks the matching
        // message. The crouton button opens the bookmarks through CatalogClickListener. Failures
        // are reported with the furniture.
        Bookmarks.toggle(furniture, subscriptions, added -> {
            activity.hidePanels(ApplicationConfig.PanelType.BOOKMARKS);
            final CroutonBuilder builder = new CroutonBuilder()
                    .setButton(getString(R.string.crouton_button_bookmarks), CatalogClickListener.create(CatalogController.this));
            final CroutonBuilder crouton;
            if (added) {
                crouton = builder.setMessage(getString(R.string.added_to_bookmarks));
            } else {
                crouton = builder.setMessage(getString(R.string.removed_from_bookmarks));
            }
            activity.showCrouton(crouton.config);
            activity.hidePanels(ApplicationConfig.PanelType.BOOKMARKS);
        }, error -> activity.showError(ErrorReport.of(error).with(furniture).report));
    }

    @Override
    public final void visualize(final Furniture furniture, final boolean parametric) {
        // One handler serves every failure below, so each error is reported with the furniture.
        final Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable reason) {
                activity.showError(ErrorReport.of(reason).with(furniture).report);
            }
        };

        loadConfiguration(furniture.id(), parametric, new Transform<Configuration>() {
            @Override
            public void apply(Configuration configuration) {
                // Stays true unless the screen is a collection beside the 3D view that already
                // holds a configuration to replace.
                boolean addIfNeeds = true;
                final NavigationState current = getViewState().navigation.current();
                if (getDisplayMode().equals(Placement.VISUALIZATION) && current.displayMode.equals(NavigationState.DisplayMode.COLLECTION)) {
                    final Optional<Configuration> oldConfiguration = current.getConfiguration();
                    if (oldConfiguration.isPresent()) {
                        addIfNeeds = false;
                        // The top entry is updated to the new furniture id and configuration
                        // before the configurator is asked to swap them.
                        current.configuration.get().first = configuration.furniture().id();
                        current.configuration.get().second = Optional.of(configuration);
                        final Configuration replaced = oldConfiguration.get();
                        final Optional<ActionCallback> callback = Optional.absent();
                        if (ApplicationController.getConfigurationService().isStarted()) {
                            ConfigLoadOptions.ConfigLoadMode loadMode = ConfigLoadOptions.ConfigLoadMode.REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS;
                            // A compatible structure keeps the placement of the replaced configuration
                            if (configuration.structure().transformationFlag() == replaced.structure().transformationFlag()
                                    && configuration.structure().support().equals(replaced.structure().support())) {
                                configuration.setTransformations(replaced.transformations());
                                loadMode = ConfigLoadOptions.ConfigLoadMode.REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS;
                            }
                            // A single validated load removes the replaced configuration and adds
                            // the new one, with no completion callback.
                            final ConfigLoadOptions options = new ConfigLoadOptions();
                            options.loadMode = loadMode;
                            options.removedConfigurations.add(replaced);
                            options.project.addConfiguration(configuration);
                            ConfiguratorLauncher.loadWithValidation(subscriptions, callback, onError, options);
                        } else {
                            // When the configurator has not started, the replacement is reported
                            // through onError. accept declares Exception, so a failure there is
                            // rethrown unchecked.
                            try {
                                onError.accept(new IllegalStateException("Cannot replace a configuration : configurator is not ready"));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
                if (addIfNeeds) {
                    // Outside the 3D view the configurator starts clean from this configuration;
                    // beside it, the configuration is added to the scene.
                    ConfiguratorLauncher.loadConfiguration(subscriptions, configuration, getDisplayMode() != Placement.VISUALIZATION ? ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG : ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS, Optional.absent(), onError);
                }
            }
        }, NavigationState.ConfigurationAction.VISUALIZE);
    }

    /**
     * Shared by addToCart and visualize. It fetches configurations with the current parametric
     * information and decides whether cb may run now.
     */
    private void loadConfiguration(long furnitureId, final boolean parametric, final Transform<Configuration> cb, final NavigationState.ConfigurationAction action) {
        ConfiguratorHelper.loadConfigurations(furnitureId, getParametricInformation(), subscriptions, configuration -> {
            boolean shown;
            shown = configuration.isParametric();
            // A parametric configuration goes through the parametric screens unless its information is usable as is
            if (!shown || (getParametricInformation().isPresent() && (parametricState.getState().confirmed || parametric))) {
                cb.apply(configuration);
            } else {
                final NavigationState current = getViewState().navigation.current();
                // The pushed state carries the action, visualize or add to cart, together with the
                // configuration.
                final NavigationState state = NavigationState.forConfiguration(
                        current.catalog, current.company, configuration, action
                );
                screen.navigation.show(state, false);
            }
        }, input -> activity.showError(ErrorReport.of(input).report));
    }

    @Override
    public final void openUrl(final Furniture furniture) {
        // Furniture without a URL is ignored.
        if (furniture.hasUrl()) {
            PackageUtils.openUrl(activity, furniture.url().get());
        }
    }

    @Override
    public final void openServerCapture(final ServerCapture capture) {
        // A fresh project whose environment is the server capture is loaded in place of any
        // configuration; errors are reported with that project.
        final Project project = new Project();
        project.environment().serverCaptures().set(Optional.of(capture));
        project.environment().setType(EnvironmentType.SERVER_CAPTURE);
        ConfiguratorLauncher.loadProject(subscriptions,
                error -> activity.showError(ErrorReport.of(error).with(project).report), project);
    }

    /**
     * Keeps the two listener sets filled by register together.
     */
    private static final class Listeners {
        private final Set<CatalogListener> catalogListeners = Sets.newHashSet();
        private final Set<DataListener> dataListeners = Sets.newHashSet();
    }
}
