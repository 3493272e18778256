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
import com.talrerel.osmose.android.activities.PanelFilter;
import com.talrerel.osmose.android.activities.catalog.CatalogBaseFragment;
import com.talrerel.osmose.android.adapters.FurnitureAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.display.catalog.CatalogScreens;
import com.talrerel.osmose.android.display.catalog.controllers.CatalogController;
import com.talrerel.osmose.android.navigation.CatalogItem;
import com.talrerel.osmose.android.util.BookmarkHelper;
import com.talrerel.osmose.android.util.ButtonSlider;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.MessageBuilder;
import com.talrerel.osmose.android.util.ScreenHints;
import com.talrerel.osmose.android.util.recycler.BaseRecyclerAdapter;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.SelectionHelper;
import com.talrerel.osmose.android.util.views.FragmentViews;
import com.talrerel.osmose.core.app.errors.ErrorReport;
import com.talrerel.osmose.core.app.events.PanelEvents;
import com.talrerel.osmose.core.data.DataProvider;
import com.talrerel.osmose.core.display.ScaleType;
import com.talrerel.osmose.core.loaders.Loaders;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import io.b.d.g;
import io.b.f_2;
import io.b.w;

import java.util.List;

/**
 * Lists the children of one CatalogItem. Adapter clicks, item-loaded events and multi-select
 * action mode all come back to this fragment.
 */
public final class CatalogFurnitureFragment extends CatalogBaseFragment
    implements FurnitureAdapter.Listener, BaseRecyclerAdapter.OnItemsLoadedListener, SelectionHelper.Callback {
  private final RecyclerHolder holder = new RecyclerHolder();
  private FurnitureAdapter adapter;
  private CatalogItem catalogItem;
  private ButtonSlider selectionButton;
  private CatalogController controller;
  SelectionHelper<FurnitureAdapter.Item> selection;

  /**
   * @param catalogItem The {@code catalogItem} whose children are shown.
   * @param screenType The screen the fragment is shown in.
   * @return A new fragment instance.
   */
  public static CatalogFurnitureFragment newInstance(
      final CatalogItem catalogItem, CatalogScreens.ScreenType screenType) {
    final CatalogFurnitureFragment fragment = new CatalogFurnitureFragment();
    final Bundle bundle = new Bundle();
    // DRAWER mode is picked whenever the screen type's name contains "DRAWER", in any case. Every
    // other screen type gets NORMAL.
    putDisplayMode(
        bundle,
        screenType.name().toUpperCase().contains("DRAWER")
            ? CatalogBaseFragment.DisplayMode.DRAWER
            : CatalogBaseFragment.DisplayMode.NORMAL,
        screenType);
    // onCreate reads the item back under this same key, so the two must stay in sync.
    bundle.putSerializable("CATALOG_ITEM_KEY", catalogItem);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // The fragment cannot work without a controller, so attaching to a host that returns none
    // fails at once instead of later in onCreate.
    controller = (CatalogController) host.getController(attachedActivity);
    if (controller == null) {
      throw new ClassCastException(getActivity().getLocalClassName() + " must implement " + "CatalogController");
    }
    // Paired with unregister in onDetach.
    controller.register(this);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The arguments are expected to come from newInstance. catalogItem is dereferenced on the next
    // line with no null check.
    if (getArguments() != null) {
      catalogItem = (CatalogItem) getArguments().getSerializable("CATALOG_ITEM_KEY");
    }
    final ScaleType style = ImageUtils.scaleTypeFor(catalogItem.catalog, catalogItem.category);
    // onAttach runs before onCreate, so the controller is already set here.
    final boolean inVisualization =
        controller.getDisplayType() == CatalogController.DisplayType.VISUALIZATION;
    adapter = new FurnitureAdapter(this, host, catalogItem.catalog, style, inVisualization);
    adapter.setListener(this);
    // A collection allows one selected item at a time. Every other item type allows several.
    selection =
        new SelectionHelper<>(
            adapter,
            this,
            catalogItem.type.equals(CatalogItem.ItemType.COLLECTION)
                ? SelectionHelper.Mode.SINGLE
                : SelectionHelper.Mode.MULTIPLE);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_furniture_grid, container, false);
    // The holder must be bound before recycler is used. onDestroyView unbinds it, so views are
    // only touched while holder.bound is true.
    holder.bind(view, savedInstanceState);
    holder.recycler.setHasFixedSize(true);
    final int columnCount;
    // List mode always uses one column. In grid mode the column count comes from a resource that
    // depends on the display type.
    if (adapter.listMode) {
      columnCount = 1;
    } else {
      switch (controller.getDisplayType()) {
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
    final RecyclerBuilder builder = RecyclerBuilder.with(holder.recycler, adapter).columns(columnCount);
    // This listener leads to onItemsLoaded, which restores the scroll position and the preselected
    // configuration.
    builder.itemsLoadedListener = this;
    final RecyclerBuilder withMargin =
        builder.itemMargin(
            getResources()
                .getDimensionPixelOffset(R.dimen.categorychild_recyclers_itemsmargin));
    final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
    // Search results get their own empty message, so an empty search reads differently from an
    // empty category.
    emptyView.setText(
        getString(
            catalogItem.type == CatalogItem.ItemType.SEARCH_RESULTS
                ? R.string.catalog_search_empty
                : R.string.catalog_empty));
    withMargin.emptyView = emptyView;
    setupRecycler(withMargin);
    // Hides the list at once. restoreScrollPosition fades it back in after the items load, so the
    // jump to the saved position is not seen.
    CatalogRecyclerHelper.resetAnimation(holder.recycler);
    return view;
  }

  @Override
  public void onDestroyView() {
    // This must run before unbind. saveScrollPosition checks holder.bound and reads the recycler's
    // layout manager.
    CatalogRecyclerHelper.saveScrollPosition(catalogItem, holder, holder.recycler);
    holder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The hint is never shown for search results, nor on the home display.
    if (!(catalogItem.type == CatalogItem.ItemType.SEARCH_RESULTS)) {
      if (controller.getDisplayType() != CatalogController.DisplayType.HOME
          && ScreenHints.isPending("CATALOG_SCREEN_FURNITURES_ID")) {
        host.showHint("CATALOG_SCREEN_FURNITURES_ID");
      }
    }
  }

  @Override
  public void onDetach() {
    // Paired with register in onAttach.
    controller.unregister(this);
    controller = null;
    super.onDetach();
  }

  /** {@inheritDoc} */
  @Override
  public void refresh(final PanelEvents.PanelType... panelTypes) {
    // An explicit CATEGORY_CHILDREN always reloads. An empty panelTypes list reloads only if
    // needsRefresh agrees.
    boolean refresh =
        PanelFilter.matches(PanelEvents.PanelType.CATEGORY_CHILDREN, panelTypes);
    // Without any panel type, reload only if the adapter asks for it.
    if (refresh && panelTypes.length == 0) {
      refresh = adapter.needsRefresh();
    }
    if (refresh) {
      // Load the result depending on if we're in visualization
      final int loadOrder;
      if (controller.getDisplayType() == CatalogController.DisplayType.VISUALIZATION) {
        loadOrder = FurnitureLoader.Order.VISUALIZATION;
      } else {
        loadOrder = FurnitureLoader.Order.DEFAULT;
      }
      final f_2<CategoryChild> childsObservable;
      // Each item type builds its own stream of CategoryChild. A missing collection or category,
      // or an inactive search, falls back to f_2.b() and no loader is called.
      switch (catalogItem.type) {
        case ALL_CHILDREN:
          final w categoryFlowable =
              DataProvider.getInstance()
                  .categories(catalogItem.category, catalogItem.catalog)
                  .e();
          // sharedCategories feeds two requests: the furniture children and the captures for the
          // same categories.
          final w sharedCategories = io.b.h.a_2.a(new io.b.e.e.e.a_2(categoryFlowable));
          final int finalLoadOrder = loadOrder;
          final f_2<CategoryChild> plannerRequest =
              sharedCategories
                  .b((g<List, org.c.b_2>) categories -> Loaders.furniture().loadChildren(categories,
                          Optional.absent(), controller.getParametricInformation(), finalLoadOrder,
                          FurnitureLoader.Scope.BROWSE))
                  .a(CategoryChild.class)
                  .c(
                      sharedCategories.b(
                          (g<List, org.c.b_2>) categories -> Loaders.captures().forCategories(categories)));
          childsObservable = plannerRequest;
          break;
        case COLLECTION:
          if (catalogItem.collection.isPresent()) {
            final Category collection = catalogItem.collection.c();
            final long id = collection.id();
            childsObservable =
                Loaders.furniture()
                    .loadCollection(
                        catalogItem.catalog,
                        id,
                        controller.getParametricInformation(),
                        Optional.absent(),
                        loadOrder,
                        FurnitureLoader.Scope.BROWSE)
                    .a(CategoryChild.class);
          } else {
            childsObservable = f_2.b();
          }
          break;
        case SEARCH_RESULTS:
          // Search results are loaded only while the search in the controller state is activated.
          if (controller.getState().search.isSearchActivated()) {
            // With a collection, the search runs inside that collection. Without one, it runs over
            // the categories of catalogItem.
            if (catalogItem.collection.isPresent()) {
              final Category collection = catalogItem.collection.c();
              final long id = collection.id();
              childsObservable =
                  Loaders.furniture()
                      .loadCollection(
                          catalogItem.catalog,
                          id,
                          controller.getParametricInformation(),
                          Optional.of(controller.getState().search),
                          loadOrder,
                          FurnitureLoader.Scope.SEARCH)
                      .a(CategoryChild.class);
            } else {
              childsObservable =
                  DataProvider.getInstance()
                      .categories(catalogItem.category, catalogItem.catalog)
                      .e()
                      .b(
                          categories ->
                              Loaders.furniture()
                                  .loadChildren(
                                      categories,
                                      Optional.of(controller.getState().search),
                                      controller.getParametricInformation(),
                                      loadOrder,
                                      FurnitureLoader.Scope.SEARCH));
            }

          } else {
            childsObservable = f_2.b();
          }
          break;
        default:
          // A single category loads its furniture children followed by its captures.
          if (catalogItem.category.isPresent()) {
            final Category category = catalogItem.category.c();
            childsObservable =
                Loaders.furniture()
                    .loadChildren(
                        Sets.newHashSet(new Category[] {category}),
                        Optional.absent(),
                        controller.getParametricInformation(),
                        loadOrder,
                        FurnitureLoader.Scope.BROWSE)
                    .a(CategoryChild.class)
                    .c(
                        Loaders.captures().forCategories(Sets.newHashSet(new Category[] {category})));
          } else {
            childsObservable = f_2.b();
          }
          break;
      }
      // Fill the adapter.
      final List<FurnitureAdapter.Item> children = Lists.newArrayList();

          // Every data load is stored under the same LoadType.DATA key.
          subscriptions.put(
                  LoadType.DATA,
                  childsObservable
                      .a(io.b.a.b.a_2.a())
                      .a(
                          child -> {
                            // Items are appended in emission order.
                            final FurnitureAdapter.Item first0 = adapter.createItem(child);
                            children.add(first0);
                          },
                          error -> host
                                  .show(
                                      ErrorReport.fromLoadError(error)
                                              .message(getString(R.string.error_data))
                                              .category(catalogItem.category)
                                              .report),
                          () -> {
                            // The view may be destroyed before loading completes. In that case the
                            // adapter is left untouched.
                            if (holder.bound) {
                              // In fullscreen mode, add the header item.
                              if (controller.getDisplayType()
                                  == CatalogController.DisplayType.FULLSCREEN) {
                                // The header and the empty row are appended after the loaded
                                // children, and the empty row is always last.
                                children.add(adapter.createHeaderItem(host.getHeaderInfo()));
                              }
                              // Add a last empty row.
                              children.add(adapter.new Item(true, controller.getState().bottomSpace, null));
                              adapter.setItems(children);
                            }
                          }));
    }
    // Refresh the bookmarks list.
    if (PanelFilter.matches(PanelEvents.PanelType.BOOKMARKS, panelTypes)) {
      adapter.refreshBookmarks();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onItemsLoaded() {
    // Scrolling is restored before the configuration is selected.
    CatalogRecyclerHelper.restoreScrollPosition(catalogItem, adapter, holder, holder.recycler);
    // Set the current configuration as selected.
    if (catalogItem.type.equals(CatalogItem.ItemType.COLLECTION)) {
      if (catalogItem.configuration().isPresent()) {
        final Configuration configuration = (Configuration) catalogItem.configuration().c();
        final FurnitureAdapter.Item element = adapter.findItem(configuration.furniture());
        selection.select(element);
      }
    }
  }

  /**
   * Key under which data loads are stored in subscriptions.
   */
  private enum LoadType {
    DATA
  }

  /** {@inheritDoc} */
  @Override
  public boolean onFurnitureClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    // The selection helper sees every click first. The normal action runs only when the click was
    // not taken by selection. All click handlers below follow this rule.
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      controller.openFurniture(furniture);
    }
    return selecting;
  }

  /** {@inheritDoc} */
  @Override
  public void onItemLongClicked(final FurnitureAdapter.Item element) {
    // A long click outside selection mode starts selection with the pressed element.
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      selection.startSelection((AppCompatActivity) getActivity(), element);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onAddClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      controller.addFurniture(furniture, false);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onDetailsClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      controller.showDetails(furniture);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onDetailsPanelClicked(final FurnitureAdapter.Item element, final Furniture furniture) {
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      controller.showDetailsPanel(furniture, false);
    }
  }

    /** {@inheritDoc} */
  @Override
  public void onShareClicked(FurnitureAdapter.Item element, Furniture furniture) {
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      controller.shareFurniture(furniture);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onCaptureClicked(final FurnitureAdapter.Item element, final ServerCapture capture) {
    final boolean selecting = selection.handleClick(element);
    if (!selecting) {
      controller.openCapture(capture);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onActionItemClicked(final int itemId) {
    boolean handled;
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
  public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
    mode.getMenuInflater().inflate(R.menu.furniture_selection, menu);
    final boolean prepared;
    // Selection starts only if the slide-in button could be set up. Otherwise false is returned
    // and the controller is not told.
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
  public void onDestroyActionMode() {
    // Views are touched only while bound.
    if (holder.bound) {
      // Prepared lazily when onCreateActionMode never set selectionButton.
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
    // The button must be laid out (height > 0). It starts pushed down by its own height, e.g. 48
    // px tall means translationY 48, and ButtonSlider moves it from there.
    if (button != null && button.getHeight() > 0) {
      button.setOnClickListener(clicked -> addSelectionToBookmarks());
      button.setTranslationY(button.getHeight());
      button.setVisibility(View.VISIBLE);
      selectionButton = new ButtonSlider(list, button);
      prepared = true;
    }
    return prepared;
  }

  /** Bookmarks the children of the selected items. */
  private void addSelectionToBookmarks() {
    // Does nothing with an empty selection.
    if (selection.selectedCount() > 0) {
      // Positions are captured now, before selection.finish() runs in the callback, and are used
      // afterwards to redraw those items.
      final List selected = selection.selectedPositions();
      final List children = Lists.a(selection.selectedCount());
      for (FurnitureAdapter.Item item : selection.selectedItems()) {
        children.add(item.child);
      }
      BookmarkHelper.addBookmarks(
          subscriptions,
          true,
          result -> {
            selection.finish();
            adapter.refreshItems(selected);
            final MessageBuilder builder =
                new MessageBuilder()
                    .action(
                        getString(R.string.crouton_button_bookmarks),
                        clicked -> BookmarkHelper.openBookmarks(getActivity(), host));
            // The plural text is used when the adapter reports more than one change, e.g. 1 gives
            // the singular and 3 gives the plural.
            final MessageBuilder message =
                adapter.lastChangeCount() > 1
                    ? builder.text(getString(R.string.added_to_bookmarks_plural))
                    : builder.text(getString(R.string.added_to_bookmarks));
            host.show(message.message);
          },
          error -> {
            // Selection mode ends on failure as well as on success.
            selection.finish();
            host.show(ErrorReport.fromError(error).category(catalogItem.category).report);
          },
          (CategoryChild[]) children.toArray(new CategoryChild[children.size()]));
    }
  }

  /**
   * Holds the recycler view only between bind and unbind.
   */
  private static final class RecyclerHolder extends FragmentViews {
    private RecyclerView recycler;

    /** {@inheritDoc} */
    @Override
    public void onBind(final View view, final Bundle savedInstanceState) {
      this.recycler = (RecyclerView) view.findViewById(R.id.fragment_furniture_recycler);
    }

    /** {@inheritDoc} */
    @Override
    public void onUnbind() {
      recycler = null;
    }
  }
}
