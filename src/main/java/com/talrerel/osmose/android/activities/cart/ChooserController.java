/*
 * Drives one part chooser screen. Its tab (accessories, shades or themes) is fixed by the screen
 * type given to the constructor and selects which repository calls every later step makes.
 * setSelectedItem takes a configuration request and resolves its instance ids into configurations.
 * It then resets the view state and derives the price limit and filter flags from the request's
 * accessory or structure. refreshData then loads part selections and chooser sections
 * asynchronously into the shared ChooserState. Registered observers are kept in three sets and are
 * told to clear, refresh, submit or show content as loads finish. A load requested while detached
 * is deferred through needsReload until showSearchResults runs.
 */
package com.talrerel.osmose.android.activities.cart;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.ItemsNavigationStack;
import com.talrerel.osmose.android.presentation.screens.ChooserListener;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.navigation.SectionListStack;
import com.talrerel.osmose.android.navigation.SectionPagerStack;
import com.talrerel.osmose.android.ui.screen.ChooserListView;
import com.talrerel.osmose.android.ui.screen.PartChooserView;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.ui.screen.TextInputView;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.ConfigurationRequest;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.PartChooserPair;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.PartSelection;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.PartSelectionSummary;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Structure;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ChooserController extends BaseController<SectionItem, PartChooserView.ChooserAction, PartChooserView.ChooserState>
        implements PartChooserView {

    final ObserverRegistry observers = new ObserverRegistry();
    /**
     * Set once in the constructor. Every switch on it ends in IllegalArgumentException for a value
     * it does not handle.
     */
    private final ChooserTab chooserType;
    /**
     * The request currently shown. It is absent until the first accepted setSelectedItem, and
     * getCurrentChoice returns null in that case.
     */
    private Optional<ConfigurationRequest> selectedPoint = Optional.absent();
    /**
     * Part selections from the last successful options load. While absent, refreshData fetches
     * options before loading sections; once present, it loads sections directly.
     */
    private Optional<PartSelectionSummary> searchResult = Optional.absent();
    /**
     * Hash of the last accepted request, used to ignore repeated setSelectedItem calls. It starts
     * at 0, so a first request whose hashCode is 0 is treated as a repeat and does nothing.
     */
    private int lastConfigHash;
    /**
     * Set when refreshData runs while detached. showSearchResults checks it and runs the load once
     * it is attached again.
     */
    private boolean needsReload;
    /**
     * Both flags are read from boolean resources on each showSearchResults. applyItemSelection
     * picks one of them as the shade-chooser argument to selectAccessory.
     */
    private boolean useShadeChooserAsDefault;
    private boolean openShadeChooserOnFirstClick;

    public ChooserController(ScreenFragment.ScreenType screenType) {
        super(screenType);
        // Only the three chooser screen types are accepted; any other type makes construction
        // fail.
        switch (screenType) {
            case CHOOSER_ACCESSORIES:
                chooserType = ChooserTab.ACCESSORIES;
                break;
            case CHOOSER_SHADES:
                chooserType = ChooserTab.SHADES;
                break;
            case CHOOSER_THEMES:
                chooserType = ChooserTab.THEMES;
                break;
            default:
                throw new IllegalArgumentException("Unsupported instance key : " + screenType.name());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    final void onStateChanged(SectionItem viewModel) {
        // Button states are written only while attached. SEARCH is enabled by the hasAccessories
        // flag and shown selected only when a search value exists and is active, which itself
        // requires hasAccessories.
        if (super.isAttached()) {
            ((ChooserState) super.screen).buttonStates.setDefaultState(ChooserAction.BACK, true);
            ((ChooserState) super.screen).buttonStates.setDefaultState(ChooserAction.SEARCH, ((ChooserState) super.screen).filters.hasAccessories);
            ((ChooserState) super.screen).buttonStates.setSelectedState(ChooserAction.SEARCH, currentSearchValue().isPresent() && currentSearchValue().get().isActive());
            // The chooser screens show the buttons again.
            for (Object listener : new ArrayList<>(registered)) {
                // Iterates over a copy of registered, so a listener may register or unregister
                // during the callback. Only ChooserListener instances receive the new view model.
                if (listener instanceof ChooserListener) ((ChooserListener) listener).updateSearchButtons(viewModel);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    final Enum[] getButtonTypes() {
        return ChooserAction.values();
    }

    @Override
    public final void showSearchResults(int requestCode, FragmentManager fragmentManager) {
        super.searchResultsShown = false;
        // The resource flags are re-read on every call, so applyItemSelection uses the values from
        // the most recent showing.
        useShadeChooserAsDefault = getBoolean(R.bool.use_shade_chooser_as_default);
        openShadeChooserOnFirstClick = getBoolean(R.bool.open_shade_chooser_on_first_click);
        // Each chooser shown starts from an empty stack on its own fragment manager.
        ((ChooserState) super.screen).items = null;
        // Items were just set to null, so setup starts without a previous navigation stack.
        setup(0, requestCode, BaseCatalogFragment.DisplayMode.NORMAL, fragmentManager);
        // Completes a load that refreshData deferred while the controller was detached.
        if (needsReload) {
            refreshData();
        }
    }

    @Override
    public final void register(Object o) {
        // An object implementing several listener interfaces is added to each matching set, and it
        // is always passed on to the base registration too.
        if (o instanceof Refreshable) observers.refreshables.add((Refreshable) o);
        if (o instanceof TextInputView) observers.searchListeners.add((TextInputView) o);
        if (o instanceof ChooserListView) observers.chooserListeners.add((ChooserListView) o);
        super.register(o);
    }

    @Override
    public final void unregister(Object o) {
        // Removal is attempted from every set whatever the object's type; removing an absent
        // element leaves a set unchanged.
        observers.refreshables.remove(o);
        observers.searchListeners.remove(o);
        observers.chooserListeners.remove(o);
        super.unregister(o);
    }

    @Override
    public final void saveState(Bundle outState) {
        // Optional values are written only when present. restoreState turns a missing key back
        // into absent.
        outState.putSerializable(instanceKey("ChooserController_CONFIGURATION_KEY"), ((ChooserState) screen).configurations);
        // The position is saved so that restoreState can fetch the search values for it again from
        // the project state.
        outState.putInt(instanceKey("ChooserController_CONFIG_POINT_HASHCODE_KEY"), ((ChooserState) screen).position);
        if (((ChooserState) screen).maxPrice.isPresent()) outState.putSerializable(
                instanceKey("ChooserController_SURFACE_TO_FILL_KEY"),
                ((ChooserState) screen).maxPrice.get()
        );
        if (((ChooserState) screen).textFilter.isPresent()) outState.putSerializable(
                instanceKey("ChooserController_GUIDANCE_KEY"),
                ((ChooserState) screen).textFilter.get()
        );
        if (((ChooserState) screen).nameFilter.isPresent()) outState.putSerializable(
                instanceKey("ChooserController_GUIDANCE_SECTION_KEY"),
                ((ChooserState) screen).nameFilter.get()
        );
        // restoreState reads this entry without a null check, so it must always be written.
        outState.putSerializable(instanceKey("ChooserController_VIEW_CONFIGURATION_KEY"), ((ChooserState) screen).filters);
    }

    /**
     * Restores what saveState wrote. Search values are not saved: they are fetched from the
     * session again by the restored position, which defaults to 0.
     */
    @Override
    public final void restoreState(Bundle savedInstanceState) {
        ((ChooserState) screen).configurations =
                (ArrayList<Configuration>) savedInstanceState.getSerializable(instanceKey("ChooserController_CONFIGURATION_KEY"));
        ((ChooserState) screen).position = savedInstanceState.getInt(instanceKey("ChooserController_CONFIG_POINT_HASHCODE_KEY"), 0);
        ((ChooserState) screen).searchValues = Optional.of(ApplicationController.getConfigurationService().getProjectState().searchValues(((ChooserState) screen).position));
        ((ChooserState) screen).maxPrice = Optional.fromNullable((BigDecimal)savedInstanceState
                .getSerializable(instanceKey("ChooserController_SURFACE_TO_FILL_KEY")));
        ((ChooserState) screen).textFilter = Optional.fromNullable((String)savedInstanceState.getSerializable(instanceKey("ChooserController_GUIDANCE_KEY")));
        ((ChooserState) screen).nameFilter = Optional.fromNullable((String)savedInstanceState
                .getSerializable(instanceKey("ChooserController_GUIDANCE_SECTION_KEY")));
        // The four flags are copied into the existing filters object instead of replacing it, so
        // the view state keeps its own SearchFilters instance. A missing configurations key leaves
        // configurations null, because getSerializable returns null for an absent key.
        SearchFilters searchFilters = ((ChooserState) screen).filters;
        SearchFilters searchFilters2 =
                (SearchFilters)savedInstanceState
                        .getSerializable(instanceKey("ChooserController_VIEW_CONFIGURATION_KEY"));
        searchFilters.hasAccessories = searchFilters2.hasAccessories;
        searchFilters.hasShades = searchFilters2.hasShades;
        searchFilters.hasThemes = searchFilters2.hasThemes;
        searchFilters.searched = searchFilters2.searched;
    }

    @Override
    final void initPresenter(Bundle extras) {
        // Each tab gets its own navigation stack type. It is built from the extras, the container
        // id and the screen type, with this controller passed as both collaborators.
        switch (chooserType) {
            case ACCESSORIES:
                ((ChooserState) super.screen).items = new ItemsNavigationStack(
                        extras,
                        containerId,
                        this,
                        this,
                        type
                );
                break;
            case SHADES:
                ((ChooserState) super.screen).items = new SectionPagerStack(
                        extras,
                        containerId,
                        this,
                        this,
                        type
                );
                break;
            case THEMES:
                ((ChooserState) super.screen).items = new SectionListStack(
                        extras,
                        containerId,
                        this,
                        this,
                        type
                );
                break;
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
    }

    @Override
    final SearchFormView.SearchState<SectionItem, ChooserAction> createViewState() {
        return new ChooserState();
    }

    @Override
    public final void setSelectedItem(ConfigurationRequest request, int configPosition) {
        // Deduplicates by hash. When the request's hashCode equals the last accepted one, the
        // whole call does nothing, so sending the same request again keeps the loaded state and
        // skips a reload.
        int hashCode = request.hashCode();
        boolean newRequest = lastConfigHash != hashCode;
        if (newRequest) {
            lastConfigHash = hashCode;
        }
        if (newRequest) {
            selectedPoint = Optional.of(request);
            ((ChooserState) screen).position = configPosition;
            ((ChooserState) screen).searchValues = Optional.of(ApplicationController.getConfigurationService().getProjectState().searchValues(configPosition));
            // Ids that no longer resolve to a configuration are skipped, and the call fails only
            // if none resolves. For example, ids [4, 9] with only 9 present yield one
            // configuration.
            List<Long> instanceIds = request.ids;
            ((ChooserState) screen).configurations = Lists.newArrayListWithCapacity(instanceIds.size());
            for (Long id : instanceIds) {
                Optional<Configuration> configuration =
                        ApplicationController.getConfigurationService().getProjectState().current.configuration(id);
                if (configuration.isPresent()) ((ChooserState) screen).configurations.add(configuration.get());
            }
            if (((ChooserState) screen).configurations.isEmpty()) throw new IllegalArgumentException(
                    "Cannot find configuration for instance ids : " + instanceIds
            );
            ((ChooserState) screen).partChooserPairs.clear();
            ((ChooserState) screen).loading = true;
            ((ChooserState) screen).searching = true;
            // Dropping the cached selections sends refreshData down the options-first path for the
            // new request.
            searchResult = Optional.absent();
            // Content stays hidden until hideLoading shows it again.
            for (ChooserListView chooserListener : observers.chooserListeners) {
                chooserListener.hideContent();
            }
            // The target's kind decides where the price limit and filter flags come from. For any
            // other kind, they keep their previous values.
            switch (getCurrentChoice().kind) {
                case ACCESSORY:
                    Accessory accessory = (Accessory) getCurrentChoice().target;
                    switch (chooserType) {
                        case ACCESSORIES:
                            ((ChooserState) screen).maxPrice = accessory.surface();
                            ((ChooserState) screen).filters.searched = false;
                            ((ChooserState) screen).filters.hasThemes = false;
                            break;
                        // For shades, searched and hasThemes follow whether the target's opacity
                        // and rotation styles are ACTIVABLE; the price limit comes from the
                        // target's surface.
                        case SHADES:
                            ((ChooserState) screen).maxPrice = accessory.surface();
                            ((ChooserState) screen).filters.searched = accessory.shadeOpacityStyle()
                                    .equals(ShadeOpacityStyle.ACTIVABLE);
                            ((ChooserState) screen).filters.hasThemes = accessory.shadeRotationStyle()
                                    .equals(ShadeRotationStyle.ACTIVABLE);
                            break;
                        // The themes tab never carries a price limit and always clears both flags.
                        case THEMES:
                            ((ChooserState) screen).maxPrice = Optional.absent();
                            ((ChooserState) screen).filters.searched = false;
                            ((ChooserState) screen).filters.hasThemes = false;
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
                    }
                    break;
                case STRUCTURE:
                    Structure structure = (Structure) getCurrentChoice().target;
                    switch (chooserType) {
                        case ACCESSORIES:
                            ((ChooserState) screen).maxPrice = structure.surface();
                            ((ChooserState) screen).filters.searched = false;
                            ((ChooserState) screen).filters.hasThemes = false;
                            break;
                        case SHADES:
                            ((ChooserState) screen).maxPrice = structure.surface();
                            ((ChooserState) screen).filters.searched = structure.shadeOpacityStyle()
                                    .equals(ShadeOpacityStyle.ACTIVABLE);
                            ((ChooserState) screen).filters.hasThemes = structure.shadeRotationStyle()
                                    .equals(ShadeRotationStyle.ACTIVABLE);
                            break;
                        case THEMES:
                            ((ChooserState) screen).maxPrice = Optional.absent();
                            ((ChooserState) screen).filters.searched = false;
                            ((ChooserState) screen).filters.hasThemes = false;
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
                    }
                    break;
                default:
                    break;
            }
            // loading was set to true above, so refreshData starts a load if attached and
            // otherwise marks one as pending.
            refreshData();
        }
    }

    @Override
    public final void setFilterText(Optional<String> filterText) {
        // Ignored while detached. Otherwise the name filter is replaced, an absent value included,
        // and observers are notified through the UI thread.
        if (super.isAttached()) {
            ((ChooserState) screen).nameFilter = filterText;
            refreshView();
        }
    }

    @Override
    public final ConfigurationRequest getCurrentChoice() {
        // Returns null before any request has been accepted.
        return selectedPoint.orNull();
    }

    @Override
    public final ChooserState getState() {
        return (ChooserState)super.screen;
    }

    private List<PartSelection> getSearchParts() {
        // Empty list while no options summary has been loaded.
        return searchResult.isPresent() ? searchResult.get().selections :
                Lists.newArrayList();
    }

    /**
     * Builds the section Single for the current tab. Accessories pass only selections and
     * configuration. Shades add tag ids, the search string and the price limit. Themes use only
     * the search inputs.
     */
    private Single<List<PartChooserPair>> loadChooserData() {
        switch (chooserType) {
            case ACCESSORIES:
                return ApplicationController.getConfigurationService().getPartChooser().loadAccessoryChoices(
                        getSearchParts(),
                        ((ChooserState)super.screen).getConfiguration()
                );
            case SHADES:
                return ApplicationController.getConfigurationService().getPartChooser().loadShadeChoices(
                        getSearchParts(),
                        ((ChooserState)super.screen).getConfiguration(),
                        selectedTagIds2(),
                        currentSearchString2(),
                        ((ChooserState)super.screen).maxPrice
                );
            case THEMES:
                return ApplicationController.getConfigurationService().getPartChooser().loadThemeChoices(
                        selectedTagIds2(),
                        currentSearchString2()
                );
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
    }

    /**
     * Synchronous counterpart of loadChooserData. It feeds the chooser lists and is also used to
     * test item membership in onPartChooserItemSelected.
     */
    private List<PartChooserItem> buildItems() {
        switch (chooserType) {
            case ACCESSORIES:
                return ApplicationController.getConfigurationService().getPartChooser().findAccessoryItems(
                        getSearchParts(),
                        ((ChooserState)super.screen).getConfiguration()
                );
            case SHADES:
                return ApplicationController.getConfigurationService().getPartChooser().findShadeItems(
                        getSearchParts(),
                        ((ChooserState)super.screen).getConfiguration()
                );
            case THEMES:
                return ApplicationController.getConfigurationService().getPartChooser().findThemeItems();
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
    }

    @Override
    public final Single<List<SearchItem>> getSearchResults() {
        switch (chooserType) {
            case ACCESSORIES:
                // Accessories have no search items, so an empty list is emitted at once.
                return Single.just(Lists.newArrayList());
            case SHADES:
                return ApplicationController.getConfigurationService().getPartChooser().loadSearchItems(
                        ((ChooserState)super.screen).getConfiguration(),
                        ((ChooserState)super.screen).position
                );
            case THEMES:
                return ApplicationController.getConfigurationService().getPartChooser().loadFirstSearchItems();
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
    }

    /**
     * Wraps the selected tag ids of the current search value, or returns absent when there is
     * none.
     */
    private Optional<List<List<Long>>> selectedTagIds2() {
        Optional<SearchValueByIds> searchValues = currentSearchValue();
        return searchValues.isPresent() ? Optional.of(searchValues.get()
                .selectedTagIds()) : Optional.absent();
    }

    private Optional<String> currentSearchString2() {
        Optional<SearchValueByIds> searchValues = currentSearchValue();
        // The search value's own Optional is returned as is, so absent can mean either no search
        // value or no search string.
        return searchValues.isPresent() ? searchValues.get()
                .currentSearchString() : Optional.absent();
    }

    private Optional<SearchValueByIds> currentSearchValue() {
        // Search values count only while hasAccessories is set; otherwise every search input
        // passed to the loaders reads as absent.
        return ((ChooserState) screen).filters.hasAccessories ? ((ChooserState) screen).searchValues : Optional.absent();
    }

    @Override
    public final void performSearchCount() {
        SubscriptionRegistry subscriptionRegistry = super.subscriptions;
        LoadType loadType = LoadType.SEARCH_COUNT;
        Single<Long> counter;
        switch (chooserType) {
            case ACCESSORIES:
                // The accessories tab always reports a count of 0.
                counter = Single.just(0L);
                break;
            case SHADES:
                counter = ApplicationController.getConfigurationService().getPartChooser().computeAccessoryTotal(
                        getSearchParts(),
                        ((ChooserState)super.screen).getConfiguration(),
                        selectedTagIds2(),
                        currentSearchString2()
                );
                break;
            case THEMES:
                counter = ApplicationController.getConfigurationService().getPartChooser().computeThemeTotal(
                        selectedTagIds2(),
                        currentSearchString2()
                );
                break;
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
        // The result is handled on the main thread and tracked under SEARCH_COUNT. The text is
        // shown only if the controller is still attached; for example, a label L and a count of 12
        // give "L (12)".
        subscriptionRegistry.track(loadType, counter.observeOn(AndroidSchedulers.mainThread()).subscribe(count -> {
            if (ChooserController.this.isAttached()) {
                String string = String.format(Locale.getDefault(), "%s (%d)",
                        ChooserController.this.getString(R.string.visualization_chooser_search_apply), count);
                for (TextInputView searchListener : observers.searchListeners) {
                    searchListener.setText(string);
                }
            }
        }, error -> ChooserController.this.activity.showError(ErrorReport.of(error)
                .message("Search string : " + (ChooserController.this.currentSearchString2().isPresent() ?
                        ChooserController.this.currentSearchString2().get() : " null") + " Tags : "
                        + (ChooserController.this.selectedTagIds2().isPresent() ?
                        ChooserController.this.selectedTagIds2().get().toString() : "null"))
                .with(ApplicationController.getConfigurationService().getProjectState().current)
                .report)));
    }

    /**
     * Loads only while attached; otherwise the request is remembered in needsReload.
     */
    private void refreshData() {
        if (!super.isAttached()) {
            needsReload = true;
            return;
        }
        needsReload = false;
        // Does nothing unless a request is selected and loading is set. After a finished load,
        // further calls are no-ops until showLoading or a new request sets loading again.
        if (selectedPoint.isPresent() && ((ChooserState) screen).loading) {
            // Observers' search inputs are cleared before each load.
            for (TextInputView searchListener : observers.searchListeners) {
                searchListener.onClear();
            }
            Single<List<PartChooserPair>> chooserItems;
            // With cached selections the sections load directly. Otherwise the options for the tab
            // are fetched first and the sections are chained onto them.
            if (searchResult.isPresent()) {
                chooserItems = loadChooserData();
            } else {
                // Load the part selections first, then the sections built from them
                Maybe<PartSelectionSummary> selectionSummary;
                switch (chooserType) {
                    case ACCESSORIES:
                        selectionSummary = ApplicationController.getConfigurationService().getPartChooser().loadTargetOptions(selectedPoint.get(), ((ChooserState)super.screen).getConfiguration());
                        break;
                    case SHADES:
                        selectionSummary = ApplicationController.getConfigurationService().getPartChooser().loadShadeOptions(selectedPoint.get(), ((ChooserState)super.screen).getConfiguration());
                        break;
                    case THEMES:
                        selectionSummary = ApplicationController.getConfigurationService().getPartChooser().loadThemeOptions();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
                }
                // If the Maybe completes empty, flatMapSingle signals NoSuchElementException,
                // which reaches the error handler below.
                chooserItems = selectionSummary.flatMapSingle(summary -> {
                    // Caches the summary for later loads. hasAccessories is set on the first
                    // enabled selection; this step only ever sets it, never clears it.
                    ChooserController.this.searchResult = Optional.of(summary);
                    for (PartSelection selection : summary.selections) {
                        if (selection.enabled) {
                            ((ChooserState) ChooserController.this.screen).filters.hasAccessories = true;
                            break;
                        }
                    }
                    return ChooserController.this.loadChooserData();
                });
            }
            // Tracked under DATA. No observeOn is applied to this Single, so UI work in the
            // callback is posted through runOnUiThread.
            subscriptions.track(
                    LoadType.DATA,
                    chooserItems.subscribe(list -> {
                        if (ChooserController.this.isAttached()) {
                            // The summary's subtitle becomes the text filter, or the filter is
                            // cleared when no summary is cached.
                            if (ChooserController.this.searchResult.isPresent()) {
                                ((ChooserState) ChooserController.this.screen).textFilter =
                                        ChooserController.this.searchResult.get().subtitle;
                            } else {
                                ((ChooserState) ChooserController.this.screen).textFilter = Optional.absent();
                            }
                            ((ChooserState) ChooserController.this.screen).loading = false;
                            ((ChooserState) ChooserController.this.screen).partChooserPairs = list;
                            // runOnUiThread runs the task at once when already on the UI thread
                            // and posts it otherwise; either way it sees the new items.
                            ChooserController.this.activity.runOnUiThread(ChooserUpdateTask.of(ChooserController.this));
                            for (Refreshable refreshable : observers.refreshables) {
                                refreshable.refresh();
                            }
                            // DataLoadedTask is posted after the refreshables have run.
                            ChooserController.this.activity.runOnUiThread(DataLoadedTask.of(ChooserController.this));
                        }
                    }, error -> {
                        // On failure, hasAccessories is reset, which also hides search values
                        // through currentSearchValue. loading stays true, so a later refreshData
                        // retries the load.
                        ChooserController.this.activity.showError(ErrorReport.of(error).with(ApplicationController.getConfigurationService().getProjectState().current).report);
                        ((ChooserState) ChooserController.this.screen).filters.hasAccessories = false;
                    })
            );
        }
    }

    @Override
    public final void showLoading() {
        ((ChooserState) screen).loading = true;
        // Sets loading and reloads the current request. With cached selections, only the sections
        // are fetched again.
        refreshData();
    }

    @Override
    public final void hideLoading() {
        // A non-empty options list is handed to the cache before content is shown again.
        if (!((ChooserState)super.screen).options.isEmpty()) {
            CacheContext.instance().cache(((ChooserState)super.screen).options);
        }
        for (ChooserListView chooserListener : observers.chooserListeners) {
            chooserListener.showContent();
        }
    }

    @Override
    public final List<? extends PartChooserItem> getChooserItems() {
        // Items are rebuilt on every call and pushed to each chooser list before being returned.
        List<PartChooserItem> partChooserItems = buildItems();
        for (ChooserListView chooserListener : observers.chooserListeners) {
            chooserListener.setChooserItems(partChooserItems);
        }
        return partChooserItems;
    }

    private void reloadAndNotify(boolean scrollToBottom) {
        List<? extends PartChooserItem> items = getChooserItems();
        // Selection is applied only when the rebuilt list is not empty.
        if (!items.isEmpty()) {
            applyItemSelection(items, false, scrollToBottom);
        }
    }

    final void refreshView() {
        // Posts RefreshObserversTask, which ends in notifySearchSubmitted on the UI thread.
        if (isAttached()) {
            activity.runOnUiThread(RefreshObserversTask.of(this));
        }
    }

    // Posted to the UI thread by refreshView()
    final void notifySearchSubmitted() {
        // Attachment is checked again, since it can change between posting the task and running
        // it.
        if (isAttached()) {
            for (TextInputView searchListener : observers.searchListeners) {
                searchListener.onSubmit();
            }
        }
    }

    @Override
    public final void showEmpty() {
        // Refreshables are skipped while a load is running; the load's success path refreshes them
        // itself.
        if (super.isAttached() && !((ChooserState) screen).loading) for (Refreshable refreshable : observers.refreshables) {
            refreshable.refresh();
        }
    }

    /** Once the chooser is laid out, its lists are shown, unless a load is still running. */
    @Override
    public final void onLayoutReady() {
        showEmpty();
    }

    @Override
    public final void hideEmpty() {
        // Reloads items and applies the first one with useShadeChooser false, so the default shade
        // setting or the single-item rule decides.
        reloadAndNotify(false);
    }

    @Override
    public final void onPartChooserItemSelected(PartChooserItem item) {
        // Membership is tested against a freshly built list. An item not in it is applied to all
        // selected configurations, then the list is reloaded and scrolled. An item already in it
        // is selected again with fromSelection true.
        boolean itemSelected = buildItems().contains(item);
        switch (chooserType) {
            case ACCESSORIES:
            case SHADES:
            case THEMES:
                if (!itemSelected) {
                    ApplicationController.getConfigurationService().getPartChooser().applyChoiceToAll(
                            item,
                            getSearchParts(),
                            ((ChooserState) screen).configurations
                    );
                    reloadAndNotify(true);
                } else {
                    applyItemSelection(
                            buildItems(),
                            itemSelected,
                            true
                    );
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
    }

    /** The back press goes to the chooser screen: it closes its search panel or goes back through its sections. */
    @Override
    public final boolean handleBackPress() {
        for (Object listener : new ArrayList<>(registered)) {
            // The first registered catalog fragment that consumes the press stops the search;
            // otherwise the base class handles it.
            if (listener instanceof BaseCatalogFragment && ((BaseCatalogFragment) listener).onBackPressed()) return true;
        }
        return super.handleBackPress();
    }

    @Override
    public final void onSectionChosen(PartChooserPair section) {
        // A section is pushed onto the navigation stack only while attached.
        if (super.isAttached()) {
            ((ChooserState) screen).items.show(new SectionItem(section), false);
        }
    }

    /**
     * Acts only on the accessories tab, and only when the first item's part is an accessory. The
     * last argument is openShadeChooserOnFirstClick when useShadeChooser is true. Otherwise it is
     * useShadeChooserAsDefault, or true when there is exactly one section with exactly one item.
     * For example, false, false, and one section of one item give true.
     */
    private void applyItemSelection(List<? extends PartChooserItem>
                                            items, boolean fromSelection, boolean useShadeChooser) {
        switch (chooserType) {
            case ACCESSORIES:
                PartChooserItem firstItem = items == null || items.isEmpty() ? null : items.get(0);
                if (firstItem != null && firstItem.part().partType().equals(ModelType.accessory)) {
                    ApplicationController.instance().selectAccessory((Accessory)firstItem.part(),
                            fromSelection,
                            useShadeChooser ? openShadeChooserOnFirstClick : useShadeChooserAsDefault
                                    || ((ChooserState) screen).partChooserPairs.size() == 1 && ((ChooserState) screen).partChooserPairs.get(0).items.size() == 1
                    );
                }
                break;
            case SHADES:
            case THEMES:
                break;
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }
    }

    /**
     * Keys for tracked subscriptions: DATA for section loads and SEARCH_COUNT for search counts.
     */
    private enum LoadType {
        DATA, SEARCH_COUNT
    }

    /**
     * Hash sets, so each observer is held once per set and the order of notification is
     * unspecified.
     */
    private static final class ObserverRegistry {
        private final Set<Refreshable> refreshables = Sets.newHashSet();
        private final Set<TextInputView> searchListeners =
                Sets.newHashSet();
        private final Set<ChooserListView> chooserListeners =
                Sets.newHashSet();

    }

}
