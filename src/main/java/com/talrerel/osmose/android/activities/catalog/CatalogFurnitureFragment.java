/*
 * Shows the children of one NavigationState (furniture and server captures) in a recycler grid or
 * list, lets the user select several items and bookmark them, and forwards other clicks to the
 * screen's ICatalogController. newInstance stores the state in the arguments; onAttach looks up
 * and registers the controller, which onCreate, refresh and the click handlers all use, so it must
 * run first. refresh picks an RxJava stream from the state's displayMode, gathers its items on the
 * main thread and hands the full list to the adapter only when the stream completes. onDestroyView
 * saves the scroll position into the same NavigationState, and onEmpty restores it.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.FurnitureAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.ButtonSlider;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.SelectionActionModeController;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

/**
 * Acts as the adapter's click listener, its empty listener and the listener of the selection
 * action mode, so every callback below comes from one of those three sources.
 */
public final class CatalogFurnitureFragment extends BaseCatalogFragment
    implements FurnitureAdapter.Listener, SelectableAdapter.OnEmptyListener, SelectionActionModeController.SelectionActionModeListener {
  /**
   * Holds the recycler only between holder.attach in onCreateView and holder.detach in
   * onDestroyView; its attached flag guards callbacks that run after the view is gone.
   */
  private final RecyclerHolder holder = new RecyclerHolder();
  private FurnitureAdapter adapter;
  /**
   * Read back from the arguments in onCreate; CatalogRecyclerHelper also writes its scroll
   * position, so this object carries state across view rebuilds.
   */
  private NavigationState catalogItem;
  /**
   * Stays null until prepareSelectionButton finds a laid-out button.
   */
  private ButtonSlider selectionButton;
  /**
   * Set in onAttach and cleared in onDetach; handlePresenterClick checks it for null.
   */
  private ICatalogController controller;
  /**
   * Built in onCreate with single selection for collections and multiple selection otherwise.
   */
  SelectionActionModeController<FurnitureAdapter.Item> selection;

  /**
   * @param catalogItem The {@code catalogItem} whose children are shown.
   * @param screenType The screen the fragment is shown in.
   * @return A new fragment instance.
   */
  public static CatalogFurnitureFragment newInstance(
      final NavigationState catalogItem, ScreenFragment.ScreenType screenType) {
    final CatalogFurnitureFragment fragment = new CatalogFurnitureFragment();
    final Bundle bundle = new Bundle();
    // The display mode is derived from the screen type's name: any name that contains "DRAWER"
    // once upper-cased gives DRAWER, so BOOKMARKS_IN_ACTIVITY gives NORMAL.
    putArguments(
        bundle,
        screenType.name().toUpperCase().contains("DRAWER")
            ? BaseCatalogFragment.DisplayMode.DRAWER
            : BaseCatalogFragment.DisplayMode.NORMAL,
        screenType);
    // onCreate reads the state back under this same key, so the two keys must stay equal.
    bundle.putSerializable("CATALOG_ITEM_KEY", catalogItem);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // The controller is looked up by this fragment's screenType.
    controller = (ICatalogController) host.getController(screenType);
    if (controller == null) {
      // A missing controller is reported as a ClassCastException that names the activity.
      throw new ClassCastException(getActivity().getLocalClassName() + " must implement " + "CatalogController");
    }
    // Registering lets the controller send events to this fragment; onDetach undoes it.
    controller.register(this);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      catalogItem = (NavigationState) getArguments().getSerializable("CATALOG_ITEM_KEY");
    }
    // The photo style, picked from the catalog and category, decides how the adapter crops item
    // images.
    final PhotoStyle style = ImageUtils.photoStyleFor(catalogItem.catalog, catalogItem.category);
    final boolean inVisualization =
        controller.getDisplayMode() == ICatalogController.Placement.VISUALIZATION;
    // inVisualization tells the adapter whether the controller's placement is VISUALIZATION.
    adapter = new FurnitureAdapter(this, host, catalogItem.catalog, style, inVisualization);
    adapter.setListener(this);
    // A collection allows only one selected item, which onEmpty uses to mark the current
    // configuration; the other modes allow several items for bookmarking.
    selection =
        new SelectionActionModeController<>(
            adapter,
            this,
            catalogItem.displayMode.equals(NavigationState.DisplayMode.COLLECTION)
                ? SelectionActionModeController.SelectionType.SINGLE
                : SelectionActionModeController.SelectionType.MULTIPLE);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_furniture_grid, container, false);
    // From here holder.recycler is set and holder.attached is true until onDestroyView.
    holder.attach(view, savedInstanceState);
    holder.recycler.setHasFixedSize(true);
    final int columnCount;
    // List mode always uses one column, whatever the placement.
    if (adapter.listMode) {
      columnCount = 1;
    } else {
      // Grid column counts come from integer resources chosen by placement: drawer, visualization,
      // or the default value for any other placement.
      switch (controller.getDisplayMode()) {
        case DRAWER:
          columnCount = getResources()
                  .getInteger(R.integer.categorychild_recyclers_indrawer_columns);
          break;
        case VISUALIZATION:
          columnCount = getResources()
                  .getInteger(R.integer.categorychild_recyclers_visualization_columns);
          break;
        default:
          columnCount =
                  getResources().getInteger(R.integer.categorychild_recyclers_columns);
          break;
      }
    }
    final RecyclerConfigurator builder = RecyclerConfigurator.of(holder.recycler, adapter).columns(columnCount);
    builder.listener = this;
    // itemMargin returns the configurator that the code uses from here on, with a margin in whole
    // pixels from the dimension resource.
    final RecyclerConfigurator withMargin =
        builder.itemMargin(
            getResources()
                .getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin));
    final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
    // Search results get their own empty-list text.
    emptyView.setText(
        getString(
            catalogItem.displayMode == NavigationState.DisplayMode.SEARCH_RESULTS
                ? R.string.catalog_search_empty
                : R.string.catalog_empty));
    withMargin.emptyView = emptyView;
    configureRecycler(withMargin);
    // The recycler is faded out at once here and faded back in by restoreScrollPosition from
    // onEmpty, so it stays hidden until items are placed.
    CatalogRecyclerHelper.resetAnimation(holder.recycler);
    return view;
  }

  @Override
  public void onDestroyView() {
    // The position must be saved before holder.detach, because the helper needs holder.attached to
    // be true and the recycler to be non-null.
    CatalogRecyclerHelper.saveScrollPosition(catalogItem, holder, holder.recycler);
    holder.detach();
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Help is never shown for search results or in the HOME placement, and only while the setting
    // for this screen id is enabled.
    if (!(catalogItem.displayMode == NavigationState.DisplayMode.SEARCH_RESULTS)) {
      if (controller.getDisplayMode() != ICatalogController.Placement.HOME
          && AppSettings.isScreenHelpEnabled("CATALOG_SCREEN_FURNITURES_ID")) {
        host.showHelp("CATALOG_SCREEN_FURNITURES_ID");
      }
    }
  }

  @Override
  public void onDetach() {
    // Unregister while the controller is still known, then clear it so later static click handlers
    // can tell the fragment is detached.
    controller.unregister(this);
    controller = null;
    super.onDetach();
  }

  /** The panels that changed: the shown children (after a search's apply) and the bookmarks are loaded again. */
  @Override
  public void onEvents(final ApplicationConfig.PanelType... events) {
    refresh(events);
  }

  /** {@inheritDoc} */
  @Override
  public void refresh(final ApplicationConfig.PanelType... panelTypes) {
    // Children are reloaded only when the CATEGORY_CHILDREN panel is among the changed panels.
    boolean refresh =
        BaseActivity.containsPanel(ApplicationConfig.PanelType.CATEGORY_CHILDREN, panelTypes);
    // Without any panel type, reload only if the adapter asks for it.
    if (refresh && panelTypes.length == 0) {
      refresh = adapter.needsRefresh();
    }
    if (refresh) {
      // Load the result depending on if we're in visualization
      final int loadOrder;
      // In visualization every furniture is loaded (FILTER_ALL); elsewhere only displayable ones
      // are.
      if (controller.getDisplayMode() == ICatalogController.Placement.VISUALIZATION) {
        loadOrder = FurnitureLoader.FilterMode.FILTER_ALL;
      } else {
        loadOrder = FurnitureLoader.FilterMode.FILTER_DISPLAYABLE;
      }
      final Flowable<CategoryChild> childsObservable;
      final FurnitureLoader furnitureLoader = CacheContext.getInstance().furnitureLoader();
      // Each item type builds its own stream of CategoryChild. A missing collection or category,
      // or an inactive search, falls back to an empty stream and no loader is called.
      switch (catalogItem.displayMode) {
        case ALL_CHILDREN:
          // On the bookmarks screen ALL_CHILDREN means the bookmarked furniture, not the category
          // tree.
          if (screenType.key() == ScreenFragment.ScreenType.BOOKMARKS_IN_ACTIVITY.key()) {
            // The bookmarks screen lists the bookmarked furniture.
            final List<Long> bookmarked = Bookmarks.furnitureIds();
            // With no bookmarks the loader is never called and the stream is empty.
            childsObservable = bookmarked.isEmpty() ? Flowable.empty() : furnitureLoader.findByIds(bookmarked).cast(CategoryChild.class);
            break;
          }
          final Single<List<Category>> categoryFlowable =
              CatalogServices.categoriesTable()
                  .loadTree(catalogItem.category, catalogItem.catalog)
                  .toList();
          // cache() makes both flatMapPublisher branches below share one category-tree load
          // instead of querying the table twice.
          final Single<List<Category>> sharedCategories = categoryFlowable.cache();
          final int finalLoadOrder = loadOrder;
          // concatWith puts every server capture after all furniture, so captures always come last
          // in the list.
          final Flowable<CategoryChild> plannerRequest =
              sharedCategories
                  .flatMapPublisher(categories -> furnitureLoader.findByCategories(categories,
                          Optional.absent(), controller.getParametricInformation(), finalLoadOrder,
                          FurnitureLoader.FetchMode.FETCH_ALL))
                  .cast(CategoryChild.class)
                  .concatWith(
                      sharedCategories.flatMapPublisher(
                          categories -> CacheContext.getInstance().serverCaptures().forCategories(categories)));
          childsObservable = plannerRequest;
          break;
        case COLLECTION:
          // Without a collection the collection view shows nothing.
          if (catalogItem.collection.isPresent()) {
            final long id = catalogItem.collection.get().id();
            childsObservable =
                furnitureLoader
                    .findByCatalog(
                        catalogItem.catalog,
                        id,
                        controller.getParametricInformation(),
                        Optional.absent(),
                        loadOrder,
                        FurnitureLoader.FetchMode.FETCH_ALL)
                    .cast(CategoryChild.class);
          } else {
            childsObservable = Flowable.empty();
          }
          break;
        case SEARCH_RESULTS:
          // An inactive search yields an empty stream even when a collection or category is set.
          if (controller.getViewState().isSearchActivated()) {
            // Inside a collection the search filler narrows that collection; otherwise it narrows
            // the whole category tree.
            if (catalogItem.collection.isPresent()) {
              final long id = catalogItem.collection.get().id();
              childsObservable =
                  furnitureLoader
                      .findByCatalog(
                          catalogItem.catalog,
                          id,
                          controller.getParametricInformation(),
                          Optional.of(controller.getViewState().searchFiller),
                          loadOrder,
                          FurnitureLoader.FetchMode.FETCH_ALL)
                      .cast(CategoryChild.class);
            } else {
              final int searchLoadOrder = loadOrder;
              childsObservable =
                  CatalogServices.categoriesTable()
                      .loadTree(catalogItem.category, catalogItem.catalog)
                      .toList()
                      .flatMapPublisher(
                          categories ->
                              furnitureLoader
                                  .findByCategories(
                                      categories,
                                      Optional.of(controller.getViewState().searchFiller),
                                      controller.getParametricInformation(),
                                      searchLoadOrder,
                                      FurnitureLoader.FetchMode.FETCH_ALL))
                      .cast(CategoryChild.class);
            }

          } else {
            childsObservable = Flowable.empty();
          }
          break;
        default:
          if (catalogItem.category.isPresent()) {
            final Category category = catalogItem.category.get();
            // Any other mode lists the furniture of the single current category followed by its
            // server captures.
            childsObservable =
                furnitureLoader
                    .findByCategories(
                        Sets.newHashSet(new Category[] {category}),
                        Optional.absent(),
                        controller.getParametricInformation(),
                        loadOrder,
                        FurnitureLoader.FetchMode.FETCH_ALL)
                    .cast(CategoryChild.class)
                    .concatWith(
                        CacheContext.getInstance().serverCaptures().forCategories(Sets.newHashSet(new Category[] {category})));
          } else {
            childsObservable = Flowable.empty();
          }
          break;
      }
      // Fill the adapter.
      final List<FurnitureAdapter.Item> children = Lists.newArrayList();

          // The subscription is tracked under LoadType.DATA, and items are gathered on the main
          // thread so the list is only touched there.
          subscriptions.track(
                  LoadType.DATA,
                  childsObservable
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(
                          child -> {
                            // Items are only gathered here; the adapter sees nothing until the
                            // stream completes.
                            final FurnitureAdapter.Item first0 = adapter.createItem(child);
                            children.add(first0);
                          },
                          error -> host
                                  .showError(
                                      ErrorReport.of(error)
                                              .message(getString(R.string.error_data))
                                              .with(catalogItem.category)
                                              .report),
                          () -> {
                            // Completion may arrive after onDestroyView, in which case the
                            // gathered items are dropped.
                            if (holder.attached) {
                              // In fullscreen mode, add the header item.
                              if (controller.getDisplayMode()
                                  == ICatalogController.Placement.FULLSCREEN) {
                                // The header is appended after the children; for example three
                                // furniture items in fullscreen give five entries: three children,
                                // the header, then the bottom spacer.
                                children.add(adapter.createHeaderItem(getActivity().getTitle()));
                              }
                              // Add a last empty row.
                              children.add(adapter.new Item(true, controller.getViewState().bottomSpace, null));
                              // The adapter gets the whole list in one call; after an error it is
                              // never called, and the previous items stay.
                              adapter.setItems(children);
                            }
                          }));
    }
    // Refresh the bookmarks list.
    if (BaseActivity.containsPanel(ApplicationConfig.PanelType.BOOKMARKS, panelTypes)) {
      // Bookmark marks are refreshed on their own, even when the children were not reloaded.
      adapter.refreshBookmarks();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onEmpty() {
    // Called by the adapter as its empty listener; it restores the position that onDestroyView
    // saved and fades the recycler back in.
    CatalogRecyclerHelper.restoreScrollPosition(catalogItem, adapter, holder, holder.recycler);
    // Set the current configuration as selected.
    if (catalogItem.displayMode.equals(NavigationState.DisplayMode.COLLECTION)) {
      // In a collection the furniture of the current configuration is marked through the selection
      // controller, if the adapter holds an item for it.
      if (catalogItem.getConfiguration().isPresent()) {
        final Configuration configuration = catalogItem.getConfiguration().get();
        final FurnitureAdapter.Item element = adapter.findItem(configuration.furniture());
        selection.onItemClick(element);
      }
    }
  }

  /**
   * Tags the data subscription when it is tracked in refresh.
   */
  private enum LoadType {
    DATA
  }

  /** {@inheritDoc} */
  @Override
  public boolean onFurnitureClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    // When a selection is active the click toggles the item and the furniture is not opened; the
    // result tells the adapter whether the click was used.
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      controller.openFurniture(furniture);
    }
    return selecting;
  }

  /** {@inheritDoc} */
  @Override
  public void onItemLongClicked(final FurnitureAdapter.Item element) {
    // A long click outside selection starts selection with this item as the first one.
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      selection.startSelection((AppCompatActivity) getActivity(), element);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onAddClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      // Outside selection the add button passes the furniture to the controller's cart, with false
      // as the second argument.
      controller.addToCart(furniture, false);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onDetailsClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      controller.openFurniture(furniture);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onDetailsPanelClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      controller.openFurniture(furniture);
    }
  }

    /** {@inheritDoc} */
  @Override
  public void onShareClicked(FurnitureAdapter.Item element, Furniture furniture) {
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      // Sharing hands the furniture to the controller's openUrl.
      controller.openUrl(furniture);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onCaptureClicked(final FurnitureAdapter.Item element, final ServerCapture capture) {
    final boolean selecting = selection.onItemClick(element);
    if (!selecting) {
      // Capture items open the server capture instead of a furniture.
      controller.openServerCapture(capture);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onSelectionItemClick(final int itemId) {
    boolean handled;
    // Only "select all" is handled; any other menu id is left to the caller.
    switch (itemId) {
      case R.id.furniture_selection_all:
        selection.selectAll();
        handled = true;
        break;
      default:
        handled = false;
    }
    return handled;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onPrepareMenu(final ActionMode mode, final Menu menu) {
    mode.getMenuInflater().inflate(R.menu.furniture_selection, menu);
    final boolean prepared;
    // The action mode starts only if the selection button is found and laid out; returning false
    // otherwise lets no selection begin without its button.
    if (prepareSelectionButton()) {
      selectionButton.show();
      controller.onSelectionStarted();
      prepared = true;
    } else {
      prepared = false;
    }
    return prepared;
  }

  /** {@inheritDoc} */
  @Override
  public void onActionModeFinished() {
    // After onDestroyView there is no button to hide and the controller is not told.
    if (holder.attached) {
      // The button may not be prepared yet, so it is prepared here before it is hidden.
      if (selectionButton == null) {
        prepareSelectionButton();
      }
      selectionButton.hide();
      controller.onSelectionEnded();
    }
  }

  private boolean prepareSelectionButton() {
    boolean prepared = false;
    final View button =
        getActivity().findViewById(R.id.fragment_furniture_list_selectionbutton);
    final View list = getActivity().findViewById(R.id.fragment_furniture_recycler);
    // A height of zero means the button has not been laid out, so it cannot be placed off screen
    // yet.
    if (button != null && button.getHeight() > 0) {
      button.setOnClickListener(clicked -> addSelectionToBookmarks());
      // Shifting it down by its own height hides it below its resting place, for example 48 pixels
      // for a 48-pixel button, so ButtonSlider can slide it up.
      button.setTranslationY(button.getHeight());
      button.setVisibility(View.VISIBLE);
      selectionButton = new ButtonSlider(list, button);
      prepared = true;
    }
    return prepared;
  }

  /** Bookmarks the children of the selected items. */
  private void addSelectionToBookmarks() {
    // Nothing happens when no item is selected.
    if (selection.getSelectedCount() > 0) {
      // Positions are taken before the selection is cleared so that refreshItems can redraw those
      // rows afterwards.
      final List selected = selection.getSelectedPositions();
      final List children = Lists.newArrayListWithCapacity(selection.getSelectedCount());
      for (FurnitureAdapter.Item item : selection.getSelectedItems()) {
        children.add(item.child);
      }
      Bookmarks.addBookmarks(
          subscriptions,
          true,
          result -> {
            selection.clearSelection();
            adapter.refreshItems(selected);
            final CroutonBuilder builder =
                new CroutonBuilder()
                    .setButton(
                        getString(R.string.crouton_button_bookmarks),
                        clicked -> Bookmarks.open(getActivity(), (BaseActivity) getActivity()));
            // The plural message is used when the adapter counts more than one changed item.
            final CroutonBuilder message =
                adapter.lastChangeCount() > 1
                    ? builder.setMessage(getString(R.string.added_to_bookmarks_plural))
                    : builder.setMessage(getString(R.string.added_to_bookmarks));
            host.showMessage(message.config);
          },
          error -> {
            // Selection is cleared on failure too, so the action mode does not stay open.
            selection.clearSelection();
            host.showError(ErrorReport.of(error).with(catalogItem.category).report);
          },
          (CategoryChild[]) children.toArray(new CategoryChild[children.size()]));
    }
  }

  /** The children in the order the catalog lists them. */
  static List<CategoryChild> toItems(final List<? extends CategoryChild> rows) {
    // Copies the rows and sorts them by CategoryChild's own ordering, leaving the input list
    // unchanged.
    final List<CategoryChild> items = Lists.newArrayList(rows);
    java.util.Collections.sort(items);
    return items;
  }

  /** A click on a shown child (the view's tag) opens it, as a click on its item does. */
  static void handlePresenterClick(final CatalogFurnitureFragment fragment, final View view) {
    // The click is ignored unless the view's tag is a Furniture and the fragment still has a
    // controller, which is only between onAttach and onDetach.
    if (view.getTag() instanceof Furniture && fragment.controller != null) {
      final Furniture furniture = (Furniture) view.getTag();
      fragment.onFurnitureClicked(fragment.adapter.findItem(furniture), furniture);
    }
  }

  /** After a failed load, the retry button loads the children again. */
  static void handleRetryClick(final CatalogFurnitureFragment fragment, final View view) {
    // Calls refresh with no panel types, so whether it reloads depends on containsPanel and on the
    // adapter's needsRefresh.
    fragment.refresh();
  }

  private static final class RecyclerHolder extends ViewAttachment {
    private RecyclerView recycler;

    /** {@inheritDoc} */
    @Override
    public void onAttach2(final View view, final Bundle savedInstanceState) {
      // The recycler id must exist in the inflated fragment_furniture_grid layout.
      this.recycler = (RecyclerView) view.findViewById(R.id.fragment_furniture_recycler);
    }

    /** {@inheritDoc} */
    @Override
    public void onDetach2() {
      // The reference is dropped so a detached holder keeps no view alive.
      recycler = null;
    }
  }
}
