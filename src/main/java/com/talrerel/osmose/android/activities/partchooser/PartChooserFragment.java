/*
 * Shows a part chooser whose state lives in a presenter looked up by the subclass's screen type.
 * The static factories pick a subclass and store a serializable target in its arguments. onAttach
 * fetches the presenter, registers with it and hands it that target, and onCreate builds the
 * search adapter from the presenter's search values, which must already be present. onCreateView
 * binds the child views through ChooserViews and, once laid out, configures the search UI and
 * tells the presenter the layout is ready. Later presenter and event callbacks redraw filter
 * buttons, search panel, navigation and loading overlay, with most view work guarded by
 * views.attached.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.SearchAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.presentation.screens.ChooserItemListener;
import com.talrerel.osmose.android.presentation.screens.ChooserListener;
import com.talrerel.osmose.android.ui.screen.PartChooserView;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.ui.screen.TextInputView;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.android.util.recycler.item.ModelItem;
import com.talrerel.osmose.android.util.views.TalrerelImageButton;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.LoadingOverlay;
import com.talrerel.osmose.android.util.views.ShowLoadingRefreshTask;
import com.talrerel.osmose.android.util.views.TintableInput;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.android.util.views.layouts.TalrerelFrameLayout;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.configuration.ConfigurationManager;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultipleSubItem;

import io.reactivex.android.schedulers.AndroidSchedulers;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The presenter is set only between onAttach and onDetach, so every callback that reaches getState
 * depends on being called inside that window.
 */
public abstract class PartChooserFragment extends BaseCatalogFragment
    implements Refreshable, TextInputView, ChooserListener, ChooserItemListener {

  /**
   * Fetched in onAttach from the host controller for chooserType and set to null in onDetach; all
   * chooser state is read through it.
   */
  PartChooserView presenter;

  /**
   * Holds the bound child views; views.attached is checked before any of them is touched.
   */
  final ChooserViews views = new ChooserViews();
  /**
   * Given by the subclass constructor; onAttach uses it to fetch the controller, which it casts to
   * PartChooserView.
   */
  private final ScreenFragment.ScreenType chooserType;
  /**
   * Built in onCreate from the presenter's search values; it backs the search recycler, and
   * refresh fills it with search rows.
   */
  SearchAdapter navigation;

  /**
   * Inflates one bottom-menu icon into parent, adds it there and gives it a rounded background.
   * SEARCH is the only supported action; any other type throws IllegalArgumentException, which
   * happens after the button has been added to parent.
   */
  private View createBottomButton(
      final LayoutInflater inflater,
      final ViewGroup parent,
      final boolean fill,
      final boolean last,
      final PartChooserView.ChooserAction type) {
    final TalrerelImageButton button =
        (TalrerelImageButton) inflater.inflate(R.layout.item_bottom_menu_icon, parent, false);
    parent.addView(button);
    // Buttons overlap slightly, except the last one.
    ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin =
        !last ? -(int) ResourceUtils.dpToPx(getContext(), 3) : 0;
    setRoundedBackground(button, fill);
    switch (type) {
      case SEARCH:
        button.setImageResource(R.drawable.ic_action_search);
        return button;
      default:
        throw new IllegalArgumentException("Unsupported button type : " + type);
    }
  }

  /**
   * Reached only through subclasses, whose public no-argument constructors let Android recreate
   * the fragment.
   */
  public PartChooserFragment(ScreenFragment.ScreenType chooserType) {
    this.chooserType = chooserType;
  }

  /**
   * Bundle key for the ConfigurationQuery that withTarget writes and onAttach reads back.
   */
  private static final String TARGET_KEY = "PART_CHOOSER_TARGET_KEY";

  /** The themes chooser, for the whole project. */
  public static PartChooserFragment newInstance() {
    return withTarget(ThemesChooserFragment.newInstance(),
        ApplicationController.getConfigurationService().getPartChooser().createThemeTarget());
  }

  /**
   * The chooser of the part of a configuration the tooltip points at: its accessories when only
   * accessories are offered there, else its shades.
   */
  public static PartChooserFragment newInstance(
      final Configuration configuration, final OverlayTracker.Tooltip tooltip) {
    // The resolved scope picks the subclass: THEMES and ACCESSORIES get their own choosers, and
    // any other scope goes to the shades chooser, always with the same target.
    final PartChooserRepository.ConfigurationQuery target =
        ApplicationController.getConfigurationService().getPartChooser().resolveItemTarget(tooltip, configuration);
    switch (target.scope) {
      case THEMES:
        return withTarget(ThemesChooserFragment.newInstance(), target);
      case ACCESSORIES:
        return withTarget(AccessoriesChooserFragment.newInstance(), target);
      default:
        return withTarget(ShadesChooserFragment.newInstance(), target);
    }
  }

  /** The chooser's presenter is handed the target when the chooser attaches. */
  private static PartChooserFragment withTarget(
      final PartChooserFragment fragment, final PartChooserRepository.ConfigurationQuery target) {
    // A fresh Bundle replaces any earlier arguments, so the target is the only argument stored;
    // putSerializable requires ConfigurationQuery to be Serializable.
    final Bundle arguments = new Bundle();
    arguments.putSerializable(TARGET_KEY, target);
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Turns a clicked navigation entry into the presenter's filter text. When both the section and
   * its selection are present, the filter is the selection's name: a selection named Oak gives
   * Optional.of("Oak"). Otherwise the filter is absent.
   */
  @Override
  public void onItemClick(Object item, int position) {
    // The item must be a SectionItem; anything else throws ClassCastException.
    final SectionItem sectionItem = (SectionItem) item;
    if (sectionItem.section.isPresent()) {
      final Optional absent = Optional.absent();
      final Optional text =
          sectionItem.section.get().selection.isPresent()
              ? Optional.of(sectionItem.section.get().selection.get().name)
              : absent;
      presenter.setFilterText(text);
    } else {
      presenter.setFilterText(Optional.absent());
    }
  }

  /**
   * Syncs the bottom buttons with the presenter's button states. BACK and SEARCH visibility follow
   * isEnabled; when SEARCH is enabled, its tint is amber if the action is selected and opaque if
   * not.
   */
  @Override
  public void updateSearchButtons(final Object item) {
    if (views.attached) {
      views.bottomButtons.setVisible(
          PartChooserView.ChooserAction.BACK,
          getState().buttonStates.isEnabled(PartChooserView.ChooserAction.BACK));
      final boolean searchAvailable =
          getState().buttonStates.isEnabled(PartChooserView.ChooserAction.SEARCH);
      views.bottomButtons.setVisible(PartChooserView.ChooserAction.SEARCH, searchAvailable);
      final View searchButton = views.bottomButtons.getButtonView(PartChooserView.ChooserAction.SEARCH);
      // Wired even while SEARCH is hidden. toggleSearchPanel(true, false) opens the panel only
      // when hasAccessories is set, and otherwise runs its closing branch.
      searchButton.setOnClickListener(v -> toggleSearchPanel(true, false));
      if (searchAvailable) {
        // Assumes the inflated SEARCH button implements TintableInput.
        final TintableInput input = (TintableInput) searchButton;
        if (getState().buttonStates.isSelected(PartChooserView.ChooserAction.SEARCH)) {
          input.setBackgroundTint(
              ResourceUtils.getColor(getContext(), R.color.buttons_background_amber));
          input.setTopColor(
              ResourceUtils.getColor(getContext(), R.color.button_amber_top_color));
          input.setDrawableTint(
              ResourceUtils.getColor(getContext(), R.color.button_amber_top_color));
        } else {
          input.setBackgroundTint(
              ResourceUtils.getColor(getContext(), R.color.buttons_background_opaque));
          input.setTopColor(
              ResourceUtils.getColor(getContext(), R.color.buttons_background_opaque_top_color));
          input.setDrawableTint(
              ResourceUtils.getColor(getContext(), R.color.buttons_background_opaque_top_color));
        }
      }
      setRoundedBackground(searchButton, true);
    }
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    ApplicationController.getInstance().register(this);

    // The presenter must be fetched here, before showSearchResults and register, and before
    // onCreate, which Android calls after onAttach and which reads presenter state.
    presenter = (PartChooserView) host.getController(chooserType);
    presenter.showSearchResults(getContainerId(), getChildFragmentManager());
    presenter.register(this);
    // Arguments are null for a chooser built by a subclass's newInstance without withTarget; then,
    // as when the key is missing, setSelectedItem is not called.
    final PartChooserRepository.ConfigurationQuery target = getArguments() == null ? null
        : (PartChooserRepository.ConfigurationQuery) getArguments().getSerializable(TARGET_KEY);
    if (target != null) {
      presenter.setSelectedItem(target.request, target.index);
    }
  }

  /**
   * Needs the presenter set in onAttach. When searchValues is still absent it throws
   * IllegalArgumentException, so the search state must be ready before the fragment is created.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Options for searching.
    final Optional<SearchValueByIds> searchValues = presenter.getState().searchValues;
    if (!searchValues.isPresent()) {
      throw new IllegalArgumentException("Part search state not ready, cannot create navigation !");
    }
    navigation = new SearchAdapter(this, presenter, searchValues.get());
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View view = inflater.inflate(R.layout.fragment_part_chooser_content, container, false);

    // Mutate navigation container into current chooser container
    view.findViewById(R.id.fragment_part_chooser_navigation_container)
        .setId(getContainerId());

    views.attach(view, savedInstanceState);

    // Top text background color.
    views.topTextContainer.setBackgroundTint(
        ResourceUtils.getColor(getContext(), getHelpBackgroundColor()));

    // Search recycler view
    configureRecycler(RecyclerConfigurator.configure(views.searchRecycler, navigation));
    navigation.initialize();

    // Listeners.
    views.bottomButtons
        .getButtonView(PartChooserView.ChooserAction.BACK)
        .setOnClickListener((v) -> getActivity().onBackPressed());
    // Deferred until layout so that contentView.getHeight() returns a measured height.
    // bottomHeight can only grow here: a stored 120 against a measured 96 stays 120. The attached
    // check covers a view destroyed before layout finishes.
    ViewUtils.whenLaidOut(
        view,
        () -> {
          if (views.attached) {
            // configure=true also forces the search panel closed and resets the navigation and
            // search-button visibility before onLayoutReady is called.
            refreshSearch(true);
            getState().bottomHeight =
                Math.max(getState().bottomHeight, views.bottomButtons.contentView.getHeight());
            presenter.onLayoutReady();
          }
        });
    return view;
  }

  @Override
  public void onDestroyView() {
    views.detach();
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    // Undoes both registrations made in onAttach. The null check plus the reset below make a
    // second detach, or one before the presenter was set, skip unregister.
    ApplicationController.getInstance().unregister(this);
    if (presenter != null) {
      presenter.unregister(this);
    }
    presenter = null;
    super.onDetach();
  }

  @Override
  public final boolean onBackPressed() {
    // Back closes an open search panel first, then walks the navigation history; at its start the
    // configurator closes the chooser. With no view, the decision goes to super.
    boolean handled;
    // Search filters
    if (views.attached) {
      // hasShades acts as the open-search-panel flag: toggleSearchPanel sets it when opening and
      // clears it when closing.
      if (getState().filters.hasShades) {
        toggleSearchPanel(false, false);
        handled = true;
      } else {
        // Short-circuits, so the toolbox is asked to close only when the navigation history could
        // not go back.
        handled = getState().items.goBack()
            || ApplicationController.getConfigurationService().getToolbox().closeIfOpen();
      }
    } else {
      handled = super.onBackPressed();
    }
    return handled;
  }

  /**
   * Redraws the filter row and search form from state. It does nothing unless views are attached,
   * the fragment is added and the presenter has a current choice.
   */
  private void refreshSearch(final boolean configure) {
    if (views.attached && isAdded() && presenter.getCurrentChoice() != null) {
      // Top filters
      if (getState().filters.countActive() <= 0) {
        final ViewUtils.AlphaTransition hideTop =
            ViewUtils.AlphaTransition.create(views.topButtons, ViewUtils.AnimationType.ALPHA_OUT);
        hideTop.callback = ViewUtils.AnimationCallback.INSTANT;
        hideTop.start();
      } else {
        // These ids are captured by the click lambdas, so a change of choice needs another refresh
        // to rewire the buttons.
        final long nodeId = getState().getConfiguration().instanceId();
        final long choiceId = presenter.getCurrentChoice().itemId;
        if (getState().filters.hasThemes) {
          views.rotateButton.setActivated(
              ApplicationController.getInstance().getConfigurationManager().isRotated(nodeId, choiceId));
          views.rotateButton.setOnClickListener(v -> toggleRotation(nodeId, choiceId, v));
        }
        if (getState().filters.searched) {
          views.opacityButton.setActivated(
              ApplicationController.getInstance().getConfigurationManager().isOpaque(nodeId, choiceId));
          views.opacityButton.setOnClickListener(v -> toggleOpacity(nodeId, choiceId, v));
        }
        final ViewUtils.AlphaTransition showTop =
            ViewUtils.AlphaTransition.create(views.topButtons, ViewUtils.AnimationType.ALPHA_IN);
        showTop.callback = ViewUtils.AnimationCallback.INSTANT;
        showTop.start();
        // The row's weight sum is the active filter count; a countActive() of 2 gives a weight sum
        // of 2.
        views.topButtons.setWeightSum(getState().filters.countActive());
        // Rotate shows only with hasThemes and opacity only with searched; setButtonActive also
        // disables a hidden button so it fires no clicks.
        setButtonActive(views.rotateButton, getState().filters.hasThemes);
        setButtonActive(views.opacityButton, getState().filters.searched);
      }

      // Search form.
      if (getState().filters.hasAccessories) {
        // Form buttons.
        views.searchApplyText.setOnClickListener(v -> toggleSearchPanel(false, false));
        // Reset clears every search item model, redraws rows 0 to getSearchItemCount(), resets the
        // shared search values and asks the presenter for a fresh result count.
        views.searchResetButton.setOnClickListener(
            v -> {
              if (navigation != null) {
                final SearchAdapter adapter = navigation;
                for (ModelItem item : adapter.getItems(false)) {
                  ((SearchItem) item.getModel()).reset();
                }
                adapter.notifyRangeChanged(0, adapter.getSearchItemCount());
                adapter.searchValues.reset();
                adapter.presenter.performSearchCount();
              }
            });
      }

      // Force toggle.
      if (configure) {
        // force=true skips the showLoading call that the closing branch would otherwise make when
        // accessories exist.
        toggleSearchPanel(false, true);
        final ViewUtils.AlphaTransition showNavigation =
            ViewUtils.AlphaTransition.create(views.navigationContainer, ViewUtils.AnimationType.ALPHA_IN);
        showNavigation.callback = ViewUtils.AnimationCallback.INSTANT;
        showNavigation.start();

        // With accessory filters the search button is faded in and moved to the bottom; without
        // them it is faded out. All of these run instantly.
        if (getState().filters.hasAccessories) {
          final ViewUtils.AlphaTransition showSearch =
              ViewUtils.AlphaTransition.create(views.searchButton, ViewUtils.AnimationType.ALPHA_IN);
          showSearch.callback = ViewUtils.AnimationCallback.INSTANT;
          showSearch.start();
          final ViewUtils.AlphaTransition moveSearch =
              ViewUtils.AlphaTransition.create(views.searchButton, ViewUtils.AnimationType.TO_THE_BOTTOM);
          moveSearch.callback = ViewUtils.AnimationCallback.INSTANT;
          moveSearch.start();
        } else {
          final ViewUtils.AlphaTransition hideSearch =
              ViewUtils.AlphaTransition.create(views.searchButton, ViewUtils.AnimationType.ALPHA_OUT);
          hideSearch.callback = ViewUtils.AnimationCallback.INSTANT;
          hideSearch.start();
        }
      }
    }
  }

  /**
   * Flips the rotated flag of choiceId inside stored configuration nodeId. It then fires a
   * rotation event and a configurations-changed event carrying the current store value, false, and
   * a one-element list holding that configuration between two empty lists. The button is then set
   * to the new flag value.
   */
  private static void toggleRotation(final long nodeId, final long choiceId, final View view) {
    boolean rotated;
    if (!ApplicationController.getInstance().getConfigurationManager().isRotated(nodeId, choiceId)) {
      rotated = true;
    } else {
      rotated = false;
    }
    final ConfigurationManager manager = ApplicationController.getInstance().getConfigurationManager();
    final Optional<Configuration> configuration = manager.store.find(nodeId);
    if (configuration.isPresent()) {
      configuration.get().instanceState(choiceId).setRotated(rotated);
      manager.events.onRotationChanged(nodeId, choiceId);
      manager.events.onConfigurationsChanged(
          manager.store.current,
          false,
          Collections.emptyList(),
          Lists.newArrayList(new Configuration[] {configuration.get()}),
          Collections.emptyList());
    }
    view.setActivated(rotated);
  }

  /**
   * Same flow as toggleRotation for the opaque flag, firing an opacity event in place of the
   * rotation event.
   */
  private static void toggleOpacity(final long nodeId, final long choiceId, final View view) {
    boolean opaque;
    if (!ApplicationController.getInstance().getConfigurationManager().isOpaque(nodeId, choiceId)) {
      opaque = true;
    } else {
      opaque = false;
    }
    final ConfigurationManager manager = ApplicationController.getInstance().getConfigurationManager();
    final Optional<Configuration> configuration = manager.store.find(nodeId);
    if (configuration.isPresent()) {
      configuration.get().instanceState(choiceId).setOpaque(opaque);
      manager.events.onOpacityChanged(nodeId, choiceId);
      manager.events.onConfigurationsChanged(
          manager.store.current,
          false,
          Collections.emptyList(),
          Lists.newArrayList(new Configuration[] {configuration.get()}),
          Collections.emptyList());
    }
    view.setActivated(opaque);
  }

  /**
   * Fades the button instantly and enables or disables it with the same flag; a disabled Android
   * view fires no click listener.
   */
  private static void setButtonActive(final View button, final boolean active) {
    final ViewUtils.AlphaTransition transition =
        ViewUtils.AlphaTransition.create(
            button, active ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT);
    transition.callback = ViewUtils.AnimationCallback.INSTANT;
    transition.start();
    button.setEnabled(active);
  }

  @Override
  public final boolean isCollapsible() {
    return false;
  }

  /**
   * When containsEvent matches null, onClear runs while the state is loading and refresh runs
   * otherwise; PART_CHOOSER_SELECTION is checked only when that first check fails.
   * PRICE_CONFIGURABLE is checked separately, so it can hide loading alongside either branch.
   */
  @Override
  public final void onEvents(ApplicationConfig.PanelType... events) {
    super.onEvents(events);

    if (BaseActivity.containsEvent(null, events)) {
      if (getState().loading) {
        onClear();
      } else {
        refresh();
      }
    } else if (BaseActivity.containsEvent(ApplicationConfig.PanelType.PART_CHOOSER_SELECTION, events)) {
      presenter.getChooserItems();
    }
    if (BaseActivity.containsEvent(ApplicationConfig.PanelType.PRICE_CONFIGURABLE, events)) {
      presenter.hideLoading();
    }
  }

  /**
   * Keys for subscriptions.track; refresh files its search-results subscription under SEARCH.
   */
  private enum SubscriptionKey {
    DATA,
    LOCATIONS,
    SEARCH,
    SEARCH_COUNT,
    THEME,
    ZONES
  }

  /**
   * Uses the button_rounded_radius dimension in pixels, passes fill through and always passes
   * false for the other three flags.
   */
  private void setRoundedBackground(final View view, boolean fill) {
    ViewUtils.applyRoundedBackground(
        view,
        getResources().getDimensionPixelSize(R.dimen.button_rounded_radius),
        fill,
        false,
        false,
        false);
  }

  /**
   * Opens the panel only when show is true and accessory filters exist: it sets hasShades, fades
   * navigation out, slides the search button in and requests a result count. Every other call
   * closes it: it hides the keyboard, clears hasShades and brings navigation back, showing loading
   * first when accessories exist and force is false.
   */
  private void toggleSearchPanel(boolean show, boolean force) {
    if (views.attached) {
      if (show && getState().filters.hasAccessories) {
        getState().filters.hasShades = true;
        final ViewUtils.AlphaTransition hideNavigation =
            ViewUtils.AlphaTransition.create(views.navigationContainer, ViewUtils.AnimationType.ALPHA_OUT);
        hideNavigation.removed = true;
        hideNavigation.start();
        ViewUtils.AlphaTransition.create(
                views.searchButton, ViewUtils.AnimationType.FROM_SIDE_VERTICAL)
            .start();
        presenter.performSearchCount();
      } else {
        if (getState().filters.hasAccessories && !force) {
          presenter.showLoading();
        }
        ViewUtils.hideKeyboard(getActivity().getCurrentFocus());
        getState().filters.hasShades = false;
        ViewUtils.AlphaTransition.create(views.navigationContainer, ViewUtils.AnimationType.ALPHA_IN)
            .start();
        ViewUtils.AlphaTransition.create(views.searchButton, ViewUtils.AnimationType.TO_THE_BOTTOM)
            .start();
      }
    }
  }

  /**
   * Shows the loading overlay only when the presenter has no part pairs. The refresh task is
   * posted only on the change from hidden to visible, so repeated calls post it once.
   */
  @Override
  public final void onClear() {
    if (presenter.getState().partChooserPairs.isEmpty()) {
      if (views.attached) {
        final LoadingOverlay.LoadingState loading = views.loadingHelper;
        final boolean wasHidden = !loading.visible;
        loading.visible = true;
        if (wasHidden) {
          loading.view.post(ShowLoadingRefreshTask.of(loading));
        }
      }
    }
  }

  @Override
  public final void onSubmit() {
    if (views.attached) {
      Optional<String> content;
      // When the current item lists the items of a section, show the name filter.
      // Otherwise show the text filter.
      final SectionItem currentItem =
          getState().items == null ? null : getState().items.current();
      // A null items state, or a current item of any other content type, falls back to textFilter.
      if (currentItem != null
          && currentItem.contentType.equals(
              SectionItem.SectionContentType.ITEMS_OF_SECTION)) {
        content = getState().nameFilter;
      } else {
        content = getState().textFilter;
      }
      // The top text fades out when the chosen filter is absent, and its text is replaced only
      // when the filter is present, so the old text stays visible during the fade.
      ViewUtils.AlphaTransition.create(
              views.topTextContainer,
              content.isPresent() ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT)
          .start();
      if (content.isPresent()) {
        ViewUtils.setTextAnimated(views.topText, content.orNull());
      }
    }
  }

  @Override
  public final void refresh() {
    // runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
    getActivity().runOnUiThread(() -> {
      if (views.attached) {
        refreshSearch(false);
        // Search results are fetched only for accessory filters while the adapter holds no search
        // items. Each result is mapped on the main thread: a MULTIPLE item becomes a parent row
        // with one SimpleSearchItem per sub-item, and any other type becomes a single
        // SimpleSearchItem.
        if (getState().filters.hasAccessories && navigation.getSearchItemCount() <= 0) {
          subscriptions.track(
              SubscriptionKey.SEARCH,
              presenter.getSearchResults()
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(
                      list -> {
                        final List items = Lists.newArrayListWithCapacity(list.size());
                        for (SearchItem item : list) {
                          final SearchAdapter adapter = navigation;
                          IFlexible adapterItem;
                          if (item.type() == SearchItem.SearchItemType.MULTIPLE) {
                            final SearchAdapter.MultipleSearchItem multiple =
                                new SearchAdapter.MultipleSearchItem(item, null);
                            for (SearchItemMultipleSubItem subItem :
                                ((SearchItemMultiple) item).subItems()) {
                              multiple.addSubItem(adapter.new SimpleSearchItem(subItem, multiple, null));
                            }
                            adapterItem = multiple;
                          } else {
                            adapterItem = adapter.new SimpleSearchItem(item, null, null);
                          }
                          items.add(adapterItem);
                        }
                        navigation.setItems(items);
                      },
                      error ->
                          host.showError(
                              ErrorReport.from(error)
                                  .with(ApplicationController.getInstance().getConfigurationManager().store)
                                  .message)));
        }
        // Picks the navigation view. ALL_ITEMS_WITH_SECTIONS is used when there is at most one
        // part pair or the subclass has a search button. Otherwise SECTION_LIST is used unless the
        // current item is an ITEMS_OF_SECTION whose section is still among the pairs and no reset
        // was requested. For example, three pairs, no search button and a current item showing a
        // removed section give SECTION_LIST.
        SectionItem current = getState().items.current();
        if (presenter.getState().partChooserPairs.size() <= 1) {
          current = new SectionItem(SectionItem.SectionContentType.ALL_ITEMS_WITH_SECTIONS);
        } else if (hasSearchButton()) {
          current = new SectionItem(SectionItem.SectionContentType.ALL_ITEMS_WITH_SECTIONS);
        } else if (current == null
            || getState().resetNavigation
            || !(current.contentType.equals(SectionItem.SectionContentType.ITEMS_OF_SECTION)
                && getState().partChooserPairs.contains(current.section.orNull()))) {
          current = new SectionItem(SectionItem.SectionContentType.SECTION_LIST);
        }
        // Cleared here so that a requested reset affects one refresh only.
        getState().resetNavigation = false;
        getState().items.show(current, true);
        if (views.attached) {
          views.loadingHelper.hide();
        }
      }
    });
  }

  @Override
  public final void setText(final String filter) {
    // Ignored when the views are not bound.
    if (views.attached && views.searchApplyText != null) {
      views.searchApplyText.setText(filter);
    }
  }

  /**
   * Valid only while presenter is set, between onAttach and onDetach.
   */
  private PartChooserView.ChooserState getState() {
    return presenter.getState();
  }

  /**
   * True makes refresh always show ALL_ITEMS_WITH_SECTIONS.
   */
  protected abstract boolean hasSearchButton();

  /**
   * Becomes the navigation container's view id in onCreateView and is passed to
   * presenter.showSearchResults in onAttach.
   */
  protected abstract int getContainerId();

  protected abstract int getHelpBackgroundColor();

  /**
   * Called when the views bind, to label the loading overlay.
   */
  protected abstract String getHelpText();

  public enum ChooserType {
    ACCESSORIES,
    SHADES,
    THEMES
  }

  /**
   * Looks up and caches the child views on attach and sets all twelve to null on detach.
   */
  private final class ChooserViews extends ViewAttachment {
    private View rotateButton;
    private View searchButton;
    private View opacityButton;
    private LinearLayout topButtons;
    private SearchFormView.SearchButtonVisibility bottomButtons;
    private View navigationContainer;
    private TalrerelTextView topText;
    private View searchResetButton;
    private TextView searchApplyText;
    private LoadingOverlay.LoadingState loadingHelper;
    private RecyclerView searchRecycler;
    private TalrerelFrameLayout topTextContainer;

    @Override
    public final void onAttach2(final View view, final Bundle savedInstanceState) {
      topTextContainer =
          (TalrerelFrameLayout) view.findViewById(R.id.fragment_part_chooser_toptext_container);
      topText = (TalrerelTextView) view.findViewById(R.id.fragment_part_chooser_toptext);
      topButtons = (LinearLayout) view.findViewById(R.id.fragment_part_chooser_content_top_buttons);
      rotateButton = view.findViewById(R.id.fragment_part_chooser_rotate);
      opacityButton = view.findViewById(R.id.fragment_part_chooser_opacity);
      searchButton = view.findViewById(R.id.fragment_part_chooser_search);
      searchRecycler =
          (RecyclerView) view.findViewById(R.id.fragment_part_chooser_search_recycler);
      searchApplyText = (TextView) view.findViewById(R.id.fragment_part_chooser_search_apply);
      searchResetButton = view.findViewById(R.id.fragment_part_chooser_search_reset);
      // The container took the chooser's id in onCreateView, before the views are bound.
      navigationContainer = view.findViewById(getContainerId());
      loadingHelper = LoadingOverlay.create(view, getHelpText());

      // Bottom buttons.
      final Map<Enum, View> bottomMap = Maps.newHashMap();
      final LinearLayout bottomFrame =
          (LinearLayout) view.findViewById(R.id.fragment_part_chooser_content_bottom_buttons);
      // Configure back button weight.
      bottomFrame.setWeightSum(6.0F);
      int backWeight = getResources().getInteger(R.integer.part_chooser_back_button_weight);
      View back = bottomFrame.findViewById(R.id.fragment_part_chooser_content_back_button);
      ((LinearLayout.LayoutParams) back.getLayoutParams()).weight = backWeight;
      bottomMap.put(PartChooserView.ChooserAction.BACK, back);
      // Configure search button weight.
      final int searchWeight = 0;
      bottomMap.put(
          PartChooserView.ChooserAction.SEARCH,
          createBottomButton(
              LayoutInflater.from(bottomFrame.getContext()),
              bottomFrame,
              true,
              true,
              PartChooserView.ChooserAction.SEARCH));
      // Set search spacer weight.
      View searchSpacer = bottomFrame.findViewById(R.id.fragment_part_chooser_search_spacer);
      ((LinearLayout.LayoutParams) searchSpacer.getLayoutParams()).weight =
          6 - (backWeight + searchWeight + 1);
      // Initialize visibility manager.
      bottomButtons =
          new SearchFormView.SearchButtonVisibility(
              bottomFrame,
              ViewUtils.AnimationType.FROM_SIDE_VERTICAL,
              ViewUtils.AnimationType.TO_THE_BOTTOM,
              bottomMap);
    }

    @Override
    public final void onDetach2() {
      topText = null;
      topTextContainer = null;
      topButtons = null;
      rotateButton = null;
      opacityButton = null;
      searchButton = null;
      searchRecycler = null;
      searchApplyText = null;
      searchResetButton = null;
      navigationContainer = null;
      loadingHelper = null;
      bottomButtons = null;
    }
  }
}
