/*
 * Shows a grid of categories for the NavigationState passed under "CATALOG_ITEM_KEY", laid out
 * according to the catalog controller's placement. onAttach gets the controller from the host,
 * onCreate builds the adapter with a photo style and tile size, and onCreateView picks the column
 * count and configures the recycler, its empty text and its full-span header layout.
 * loadCategories waits until the adapter is ready, chooses a Flowable query, and flattens parents
 * into sectioned child entries. It then appends spacer entries and hands the whole list to the
 * adapter once the stream completes. A failed load sets reloadPending, so each later onStart shows
 * the error again until a new load begins.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.CategoryAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.callbacks.CategoryListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.database.tables.CategoriesTable;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.PhotoStyle;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

/**
 * Fragment to display catalog that is categories.
 */
public final class CategoryListFragment
        extends BaseCatalogFragment
        implements CategoryListener, SelectableAdapter.OnEmptyListener {

    private CategoryAdapter adapter;
    private ICatalogController catalogController;
    /**
     * Read from the arguments in onCreate; every later callback dereferences it, so it must be
     * non-null from onCreate on.
     */
    private NavigationState catalogItem;
    /**
     * Set by a failed load and cleared when a new load starts; while true, onStart shows the load
     * error.
     */
    private boolean reloadPending;
    private final Views views = new Views();

    /**
     * Create a category list for given item.
     */
    @NonNull
    public static CategoryListFragment newInstance(
            @NonNull final NavigationState catalogItem,
            @NonNull final ScreenFragment.ScreenType screenType) {
        final CategoryListFragment fragment = new CategoryListFragment();
        final Bundle args = new Bundle();

        // Drawer screen types get the DRAWER display mode; every other screen type gets NORMAL.
        BaseCatalogFragment.putArguments(args,
                screenType.isInDrawer() ?
                        BaseCatalogFragment.DisplayMode.DRAWER :
                        BaseCatalogFragment.DisplayMode.NORMAL,
                screenType
        );
        // The key must match the one read back in onCreate.
        args.putSerializable("CATALOG_ITEM_KEY", catalogItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // The controller is looked up for this fragment's screen type after super.onAttach. A
        // controller of another type fails at the cast, and a null result is reported as a
        // ClassCastException too.
        catalogController = (ICatalogController) host.getController(screenType);

        if (catalogController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() +
                    " must implement CatalogController");
        }

    }

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PhotoStyle photoStyle;
        CategoryAdapter.Size size;

        // retrieving bundle values
        if (getArguments() != null) {
            // newInstance always stores this argument, so catalogItem is expected to be set past
            // this point.
            catalogItem = (NavigationState) getArguments()
                    .getSerializable("CATALOG_ITEM_KEY");
        }

        if (catalogItem.category != null) {
            photoStyle = ImageUtils
                    .photoStyleFor(catalogItem.catalog, catalogItem.category);
        } else {
            photoStyle = PhotoStyle.PARENT_POLICY;
        }

        // Springboard navigation takes precedence over the controller placement. Springboard gives
        // TINY, then a VISUALIZATION placement gives SMALL, and anything else gives CLASSIC.
        if (catalogItem.displayMode
                == NavigationState.DisplayMode.SPRINGBOARD) {
            size = CategoryAdapter.Size.TINY;
        } else if (catalogController.getDisplayMode()
                == ICatalogController.Placement.VISUALIZATION) {
            size = CategoryAdapter.Size.SMALL;
        } else {
            size = CategoryAdapter.Size.CLASSIC;
        }


        adapter = new CategoryAdapter(this, size, photoStyle);
        // Besides being passed to the constructor, the fragment is added to the adapter's listener
        // list.
        adapter.listeners.add(this);
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater
                .inflate(R.layout.fragment_categories, container, false);

        // Binds the recycler field; this must run before any use of views.recycler below.
        views.attach(view, savedInstanceState);
        int columns;
        boolean forSpringboard = catalogItem.displayMode
                == NavigationState.DisplayMode.SPRINGBOARD;

        // The column count depends on both the placement and the springboard flag. For example,
        // HOME with springboard reads category_recyclers_springboard_inhome_columns. Any placement
        // other than DRAWER, HOME or VISUALIZATION, such as FULLSCREEN, uses
        // category_recyclers_columns whatever the springboard flag is.
        switch (catalogController.getDisplayMode()) {
            case DRAWER:
                if (forSpringboard) {
                    columns =
                            getResources().getInteger(
                                    R.integer
                                            .category_recyclers_springboard_indrawer_columns
                            );
                } else {
                    columns =
                            getResources().getInteger(
                                    R.integer.category_recyclers_indrawer_columns
                            );
                }

                break;

            case HOME:
                if (forSpringboard) {
                    columns =
                            getResources().getInteger(
                                    R.integer
                                            .category_recyclers_springboard_inhome_columns
                            );
                } else {
                    columns =
                            getResources().getInteger(
                                    R.integer
                                            .category_recyclers_inhome_columns
                            );
                }

                break;

            case VISUALIZATION:
                if (forSpringboard) {
                    columns =
                            getResources().getInteger(
                                    R.integer
                                            .category_recyclers_springboard_visualization_columns
                            );

                } else {
                    columns =
                            getResources().getInteger(
                                    R.integer
                                            .category_recyclers_visualization_columns
                            );
                }

                break;

            default:
                columns =
                        getResources()
                                .getInteger(R.integer.category_recyclers_columns);
        }

        final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The MAIN_CATEGORIES content type gets its own empty message; every other content type
        // shares category_empty.
        emptyView.setText(
                getString(
                        catalogItem.contentType
                                == NavigationState.DisplayContent.MAIN_CATEGORIES
                                ? R.string.main_category_empty :
                                R.string.category_empty
                )
        );

        final RecyclerConfigurator configurator = RecyclerConfigurator
                .of(views.recycler, adapter)
                .columns(columns)
                .itemMargin(
                        getResources()
                                .getDimensionPixelOffset(
                                        R.dimen.category_recyclers_itemsmargin
                                )
                );
        configurator.listener = this;
        // Rows using the category header layout span the full width of the grid. The empty view is
        // set on the configurator returned here, so it is part of what configureRecycler applies.
        final RecyclerConfigurator withHeaders = configurator
                .fullSpanLayouts(new int[]{R.layout.item_category_header});
        withHeaders.emptyView = emptyView;
        configureRecycler(withHeaders);

        // Item changes are taken not to change the recycler's own size.
        views.recycler.setHasFixedSize(true);

        CatalogRecyclerHelper.resetAnimation(views.recycler);
        return view;
    }

    @Override
    public final void onDestroyView() {
        // The scroll position must be saved before views.detach clears the recycler reference;
        // onEmpty restores it later.
        CatalogRecyclerHelper.saveScrollPosition(
                catalogItem, views, views.recycler
        );
        views.detach();
        super.onDestroyView();
    }


    @Override
    public final void onStart() {
        super.onStart();

        // Shows the error on every start after a failed load, until loadCategories runs again with
        // a ready adapter.
        if (reloadPending) {
            showLoadError();
        }

        // Help is offered only for plain CATEGORIES content outside the HOME placement, and only
        // while that screen's help setting is enabled.
        if (catalogItem.contentType
                == NavigationState.DisplayContent.CATEGORIES
                && catalogController.getDisplayMode()
                != ICatalogController.Placement.HOME) {
            if (AppSettings.isScreenHelpEnabled("CATALOG_SCREEN_CATEGORY_ID")) {
                host.showHelp("CATALOG_SCREEN_CATEGORY_ID");
            }

        }
    }

    @Override
    public final void loadCategories(
            @NonNull final ApplicationConfig.PanelType... uiFlags
    ) {
        // Calls made before the adapter is ready are dropped, and they leave reloadPending
        // unchanged.
        if (!adapter.isReady()) {
            return;
        }
        reloadPending = false;

        // True when the state has no selected item; the query then falls back to the current
        // category or the whole catalog.
        final boolean reachableByCategory =
                !catalogItem.selectedItem.isPresent();
        Flowable<Category> categories;
        // The data comes from one of three sources. MAIN_CATEGORIES reads all categories. With no
        // selected item, it reads the current category's children, or the catalog's categories
        // when no category is present. Otherwise it reads the selected item's children. In
        // SPRINGBOARD mode each source is wrapped by table.addChildren.
        switch (catalogItem.displayMode) {
            case SPRINGBOARD:
                if (catalogItem.contentType
                        == NavigationState.DisplayContent.MAIN_CATEGORIES) {
                    final CategoriesTable table = CatalogServices
                            .categoriesTable();
                    categories = table.addChildren(table.getAllCategories());
                } else if (reachableByCategory) {
                    final CategoriesTable table = CatalogServices
                            .categoriesTable();
                    categories = table.addChildren(catalogItem.category.isPresent()
                            ? table.getChildren(catalogItem.category.get()) : table.getCategoriesOfCatalog(catalogItem.catalog));
                } else {
                    final CategoriesTable table = CatalogServices
                            .categoriesTable();
                    categories = table.addChildren(table.getChildren(catalogItem.selectedItem.get()));
                }
                break;
            default:
                if (catalogItem.contentType
                        == NavigationState.DisplayContent.MAIN_CATEGORIES) {
                    categories =
                            CatalogServices.categoriesTable().getAllCategories();
                } else if (reachableByCategory) {
                    categories = catalogItem.category.isPresent()
                            ? CatalogServices.categoriesTable().getChildren(catalogItem.category.get())
                            : CatalogServices.categoriesTable().getCategoriesOfCatalog(catalogItem.catalog);
                } else {
                    categories =
                            CatalogServices.categoriesTable()
                                    .getChildren(catalogItem.selectedItem.get());
                }
                break;
        }

        // Entries build up across emissions and reach the adapter only in the completion callback,
        // so a partial stream never shows up on screen.
        final List<CategoryAdapter.Entry> entries = Lists.newArrayList();
        final CategoryListFragment fragment = this;
        // Tracked under the CATEGORIES key. Emissions are observed on the main thread, so the
        // adapter is only touched from the UI thread.
        subscriptions.track(CategoryLoadKey.CATEGORIES, categories.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        category -> {
                            // A category with no children becomes one entry with no section. A
                            // category with children is replaced by those children, each tagged
                            // with the parent's section, and the parent itself adds no entry. For
                            // example, A with no children and B with children B1 and B2 give A,
                            // B1, B2, with B1 and B2 in B's section.
                            if (category.children().isEmpty()) {
                                final CategoryAdapter.Entry item = fragment.adapter
                                        .createEntry(category, null);
                                entries.add(item);
                            } else {
                                final CategoryAdapter.Section section = CategoryAdapter
                                        .sectionFor(
                                                category);
                                for (final Category child : category
                                        .children()) {
                                    entries.add(fragment.adapter
                                            .createEntry(
                                                    child, section
                                            ));
                                }
                            }
                        },
                        error -> {
                            // Error handling
                            fragment.reloadPending = true;
                            // RxJava delivers either an error or a completion, never both, so
                            // after a failure updateItems is not called and the adapter keeps its
                            // previous items.
                            fragment.showLoadError();
                            Log.e(
                                    "CategoryListFragment",
                                    error.getLocalizedMessage(),
                                    error
                            );
                        },
                        () -> {
                            // Adding dud views if needed
                            if (!entries.isEmpty()) {
                                // Spacers are added only when there is content. For example, three
                                // categories under FULLSCREEN give five entries: the three
                                // categories, one sized by the header height, and one sized by the
                                // bottom space. Under any other placement they give four.
                                if (fragment.catalogController
                                        .getDisplayMode() == ICatalogController
                                        .Placement.FULLSCREEN) {
                                    entries.add(
                                            fragment.adapter.new Entry(
                                                    false,
                                                    fragment.catalogController
                                                            .getViewState().headerHeight,
                                                    null
                                            )
                                    );
                                }
                                entries.add(
                                        fragment.adapter.new Entry(
                                                true, fragment.catalogController
                                                .getViewState().bottomSpace, null
                                        )
                                );
                            }
                            // Also called with an empty list, which replaces the adapter's items
                            // with nothing.
                            fragment.adapter.updateItems(entries);
                        }
                ));
    }

    @Override
    public final void onDetach() {
        // Dropped on detach; onAttach fetches the controller again on the next attach.
        catalogController = null;
        super.onDetach();
    }

    /**
     * Shows the data loading error.
     */
    @SuppressLint("InflateParams")
    private void showLoadError() {
        // The report carries the selected item of the current state along with the generic data
        // error message.
        host.showError(
                ErrorReport.of(
                        new RuntimeException("Cannot load category !")
                )
                        .message(getString(R.string.error_data))
                        .with(catalogItem.selectedItem)
                        .report
        );
    }

    @Override
    public final void onCategorySelected(
            @NonNull final Category category
    ) {
        // A null category becomes an absent Optional rather than being passed on as null.
        catalogController.openCategory(catalogItem, Optional.fromNullable(category));
    }

    @Override
    public final void onEmpty() {
        // Restores the scroll position that onDestroyView saved for this navigation state.
        CatalogRecyclerHelper.restoreScrollPosition(
                catalogItem, adapter, views, views.recycler
        );
    }

    /**
     * Holds the views of this fragment.
     */
    private static final class Views extends ViewAttachment {
        /**
         * Valid only between onAttach2 and onDetach2; it is null once the view is torn down.
         */
        private RecyclerView recycler;

        @Override
        public final void onAttach2(final View view, final Bundle savedInstanceState) {
            recycler = (RecyclerView) view.findViewById(R.id.recycler);
        }

        @Override
        public final void onDetach2() {
            recycler = null;
        }
    }

    /**
     * Keys of the subscriptions held by this fragment.
     */
    private enum CategoryLoadKey {
        /**
         * Single key under which the category load subscription is tracked.
         */
        CATEGORIES;
    }
}
