/*
 * Shows one furniture datasheet as a vertical RecyclerView of sections over a main photo, with
 * reviews and album overlays added as child fragments. newInstance stores the NavigationState in
 * the arguments. onAttach reads it back, gets the controller and its description presenter,
 * registers this fragment and asks for a load. updateViews then builds one adapter item per
 * presenter section plus two spacers, and the adapter calls bindTab to fill each section's holder.
 * popUpState records which overlay is showing; the show/hide methods and onBackPressed branch on
 * it, and it is saved across recreation. The presenter and controller references are set only
 * between onAttach and onDetach.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.AlbumViews;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.ColumnViews;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.CommentsViews;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.DetailsViews;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.FullDescriptionViews;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.Item;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter.Section;
import com.talrerel.osmose.android.adapter.PhotoPagerAdapter;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.mvp.catalog.description.AlbumListener;
import com.talrerel.osmose.android.mvp.catalog.description.DescriptionListener;
import com.talrerel.osmose.android.mvp.catalog.description.ReviewListener;
import com.talrerel.osmose.android.callbacks.NamedCountListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.HtmlUtils;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.android.util.views.BookmarkButton;
import com.talrerel.osmose.android.util.views.ButtonFactory;
import com.talrerel.osmose.android.util.views.ShowCase;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ProductAnalytics;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.runtime.price.FurniturePrices;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * This fragment displays a furniture datasheet.
 */
public final class FurnitureDescriptionFragment extends BaseCatalogFragment
		implements FurnitureDescriptionAdapter.Listener, DescriptionListener, AlbumListener, ReviewListener {
	/**
	 * Glide options shared by every instance: fit-center scaling with the default size multiplier,
	 * applied when the main photo is loaded in updateViews.
	 */
	private static final com.bumptech.glide.request.RequestOptions imageOptions =
			ImageUtils.toGlideScale(PhotoStyle.FIT_CENTER)
					.sizeMultiplier(ResourceUtils.DEFAULT_SIZE_MULTIPLIER);

	/*
	 * The controller
	 * */
	@Nullable private DescriptionPresenter presenter;
	/**
	 * Set in onAttach and cleared in onDetach. The lifecycle and callback methods below
	 * dereference both without null checks, so they may only run while the fragment is attached.
	 */
	@Nullable private ICatalogController controller;

	/**
	 * State
	 */
	// As fragment requires no args constructor, we must give it the Furniture to display.
	@NonNull private NavigationState catalogItem;

	// Adapter
	@NonNull private FurnitureDescriptionAdapter adapter;

	// Widgets
	@NonNull private final FurnitureDescriptionFragment2 views = new FurnitureDescriptionFragment2();
	/**
	 * Which overlay child fragment is showing. Each show method acts only from HIDDEN, so at most
	 * one overlay is up at a time. The value is restored in onCreate from the saved state.
	 */
	@NonNull private PopUpState popUpState = PopUpState.HIDDEN;

	/**
	 * Builds the fragment with its arguments. The display mode is DRAWER when the screen type
	 * lives in the drawer, otherwise NORMAL.
	 */
	@NonNull
	public static FurnitureDescriptionFragment newInstance(
			@NonNull final NavigationState catalogItem, @NonNull final ScreenType screenType) {
		final FurnitureDescriptionFragment fragment = new FurnitureDescriptionFragment();
		// Arguments
		final Bundle bundle = new Bundle();
		putArguments(bundle,
				screenType.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL,
				screenType);
		// This key must match the one read back in onAttach.
		bundle.putSerializable("DATASHEET_CATALOG_ITEM_KEY", catalogItem);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Android life cycle
	 */
	@Override
	public final void onAttach(final Context context) {
		super.onAttach(context);
		// The item is read here rather than in onCreate, because onAttach runs first and the load
		// below already needs it.
		catalogItem = (NavigationState) getArguments().getSerializable("DATASHEET_CATALOG_ITEM_KEY");
		// host and screenType come from the base class. The cast assumes the host's controller for
		// this screen type is an ICatalogController.
		controller = (ICatalogController) host.getController(screenType);
		presenter = controller.getDescriptionPresenter();
		// Order here is start, register, then load, so this fragment is already a listener when
		// the load is requested.
		presenter.start();
		presenter.register(this);
		// Fails when the navigation state has no configuration
		presenter.load((Long) (catalogItem.configuration.isPresent()
				? Optional.of(catalogItem.configuration.get().first)
				: Optional.absent()).get(), catalogItem.catalog);
	}

	@Override
	public final void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Add this part to keep states between states
		if (savedInstanceState != null) {
			// getSerializable gives null when the key is absent, for example with an older saved
			// bundle, so the state falls back to HIDDEN.
			popUpState = (PopUpState) savedInstanceState.getSerializable("FurnitureDescriptionFragmentPopUpState");
			if (popUpState == null) {
				popUpState = PopUpState.HIDDEN;
			}
		}
		// Created before onCreateView, which hands the adapter to the RecyclerView. This fragment
		// is passed to the adapter as both constructor arguments.
		adapter = new FurnitureDescriptionAdapter(this, this);
	}

	@Override
	public final View onCreateView(
			final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_description, container, false);
		// The holder object keeps references to the inflated widgets until detach;
		// savedInstanceState is passed along so it can restore its own state.
		views.attach(view, savedInstanceState);
		configureRecycler(RecyclerConfigurator.configure(
				new LinearLayoutManager(views.recyclerView.getContext(), LinearLayoutManager.VERTICAL, false),
				views.recyclerView,
				adapter));
		// On each scroll-state change, parallaxPhoto gets Integer.MIN_VALUE when the first visible
		// item is position 0 (list at the top), otherwise the new RecyclerView scroll state. The
		// attached check guards against events arriving after onDestroyView.
		views.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				if (views.attached) {
					final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					final boolean atTop = layoutManager.findFirstVisibleItemPosition() == 0;
					views.parallaxPhoto(atTop ? Integer.MIN_VALUE : newState);
				}
			}
		});
		// Initial parallax call before any scroll event arrives.
		views.parallaxPhoto(0);
		return view;
	}

	@Override
	public final void onDestroyView() {
		// Widget references are dropped before the base class tears the view down.
		views.detach();
		super.onDestroyView();
	}

	@Override
	public final void onStart() {
		super.onStart();
		AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.PRODUCT);
		// When the presenter already holds loaded data, for example when the fragment is shown
		// again, the views are filled at once; otherwise they wait for a later updateViews call.
		if (presenter.getState().isLoaded()) {
			updateViews();
		}
	}

	@Override
	public final void onStop() {
		// Closes the timing opened by startTiming in updateViews. It is guarded by isLoaded
		// because the furniture comes from the loaded state.
		if (presenter.getState().isLoaded()) {
			ProductAnalytics.endTiming(AnalyticsTracker.ViewMode.DATASHEET,
					presenter.getState().details.furniture());
		}
		super.onStop();
	}

	@Override
	public final void onSaveInstanceState(@NonNull final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back under the same key in onCreate.
		bundle.putSerializable("FurnitureDescriptionFragmentPopUpState", popUpState);
	}

	@Override
	public final void onDetach() {
		// Releases both references in the reverse order of onAttach. Any later callback that
		// reaches presenter or controller would dereference null.
		controller.unregister(this);
		controller = null;
		presenter.unregister(this);
		presenter = null;
		super.onDetach();
	}

	/**
	 * Local methods
	 */
	@Override
	public final boolean onShowcaseRequested(final Object showcaseID) {
		// Returns true only for the two help IDs below, so the caller can deal with any other ID.
		// Each dismiss callback disables its ID, so the isScreenHelpEnabled checks in updateViews
		// stop requesting it again.
		boolean requested = true;
		if ("FURNITURE_SCREEN_VISUALIZE_ID".equals(showcaseID)) {
			ShowCase.show(getActivity(), R.layout.showcase_details_visualize, showCase -> {
				showCase.dismiss(getActivity());
				AppSettings.disableScreenHelp("FURNITURE_SCREEN_VISUALIZE_ID");
			});
		} else if ("FURNITURE_SCREEN_NOVISUALIZE_ID".equals(showcaseID)) {
			ShowCase.show(getActivity(), R.layout.showcase_details_novisualize, showCase -> {
				showCase.dismiss(getActivity());
				AppSettings.disableScreenHelp("FURNITURE_SCREEN_NOVISUALIZE_ID");
			});
		} else {
			requested = false;
		}
		return requested;
	}

	@Override
	public final void onBookmarksChanged(@NonNull final ApplicationConfig.PanelType... affectedPanels) {
		// Acts only when the bookmarks panel is affected, the views are attached and the data is
		// loaded. For the DETAILS and COMMENTS sections it rebuilds the section's item and looks
		// up its adapter position. Other tabs are skipped, and a negative position (item not in
		// the list) is ignored.
		if (BaseActivity.containsPanel(ApplicationConfig.PanelType.BOOKMARKS, affectedPanels) && views.attached
				&& presenter.getState().isLoaded()) {
			for (final Section section : presenter.getState().sections) {
				final int itemPosition;
				if (section.tab == FurnitureDescTabs.DETAILS) {
					final Item item = adapter.createItem(section);
					itemPosition = adapter.positionOf(item);
				} else if (section.tab == FurnitureDescTabs.COMMENTS) {
					final Item item = adapter.createItem(section);
					itemPosition = adapter.positionOf(item);
				} else {
					continue;
				}
				if (itemPosition >= 0) {
					views.selectItem(itemPosition);
				}
			}
		}
	}

	@Override
	public final void updateViews() {
		// Does nothing while the view is detached; onStart calls it again once the view exists and
		// data is loaded.
		if (views.attached) {
			ProductAnalytics.startTiming(AnalyticsTracker.ViewMode.DATASHEET,
					presenter.getState().details.furniture());

			// The help shown depends on whether the furniture can be visualized; both IDs are the
			// ones handled in onShowcaseRequested.
			if (presenter.getState().details.furniture().isDisplayable()) {
				if (AppSettings.isScreenHelpEnabled("FURNITURE_SCREEN_VISUALIZE_ID")) {
					host.showHelp("FURNITURE_SCREEN_VISUALIZE_ID");
				}
			} else {
				if (AppSettings.isScreenHelpEnabled("FURNITURE_SCREEN_NOVISUALIZE_ID")) {
					host.showHelp("FURNITURE_SCREEN_NOVISUALIZE_ID");
				}
			}
			// Update recycler items
			final List<Item> items = Lists.newArrayListWithCapacity(presenter.getState().sections.size());
			//noinspection Convert2streamapi
			for (Section section : presenter.getState().sections) {
				// One item per section, in the presenter's section order.
				final Item item = adapter.createItem(section);
				items.add(item);
			}
			// Spacers are added only when at least one section exists, so an empty state gives the
			// adapter an empty list. With a main photo the top spacer is a fixed dimension.
			// Without one it is the controller's header height plus the items spacer; for example,
			// 120 px + 16 px gives 136 px. Both spacers are appended after the sections, with the
			// flag false for the top one and true for the bottom one.
			if (!items.isEmpty()) {
				// Add the top and bottom spacers
				final int topMargin =
						presenter.getState().hasMainPhoto
								? getResources().getDimensionPixelOffset(R.dimen.furniture_description_top_margin)
								: controller.getViewState().headerHeight + getResources().getDimensionPixelOffset(
								R.dimen.furniture_description_items_spacer);
				items.add(adapter.new Item(false, topMargin, null));
				final int bottomMargin = getResources().getDimensionPixelOffset(
						R.dimen.furniture_description_bottom_margin);
				items.add(adapter.new Item(true, bottomMargin, null));
			}
			// Apply changes to adapter
			adapter.setItems(items);
			// mainPhoto().get() relies on hasMainPhoto meaning a photo is present. thumbnail(0.1F)
			// first shows a tenth-size version while the full image loads.
			if (presenter.getState().hasMainPhoto) {
				views.photoView.setVisibility(View.VISIBLE);
				views.photoView.set(com.bumptech.glide.Glide.with(this)
						.load(presenter.getState().details.furniture().mainPhoto().get())
						.apply(imageOptions)
						.thumbnail(0.1F));
			} else {
				views.photoView.setVisibility(View.GONE);
			}
			// The background view is hidden once data is shown.
			views.backgroundView.setVisibility(View.GONE);
			// Recycler
			if (views.recyclerView.getVisibility() != View.VISIBLE) {
				// Transition
				int startDelay = 200;
				int endDelay = 400;
				// The entrance animation runs only while the recycler is not yet visible, which is
				// on the first fill. Drawer mode delays both steps by 100 ms, so 200/400 ms
				// becomes 300/500 ms.
				if (controller.getDisplayMode() == ICatalogController.Placement.DRAWER) {
					startDelay += 100;
					endDelay += 100;
				}
				// Recycler and photo are first hidden instantly (INSTANT callback). The recycler
				// then slides in with a light overshoot after startDelay, and the photo fades in
				// after endDelay, both over 450 ms. The photo therefore starts 200 ms after the
				// list.
				final ViewUtils.AlphaTransition hideRecycler = ViewUtils.AlphaTransition.create(
						views.recyclerView, ViewUtils.AnimationType.TO_THE_BOTTOM);
				hideRecycler.callback = ViewUtils.AnimationCallback.INSTANT;
				hideRecycler.start();
				final ViewUtils.AlphaTransition hidePhoto = ViewUtils.AlphaTransition.create(
						views.photoView, ViewUtils.AnimationType.ALPHA_OUT);
				hidePhoto.callback = ViewUtils.AnimationCallback.INSTANT;
				hidePhoto.start();
				final ViewUtils.AlphaTransition showRecycler = ViewUtils.AlphaTransition.create(
						views.recyclerView, ViewUtils.AnimationType.FROM_SIDE_VERTICAL);
				showRecycler.delay = startDelay;
				showRecycler.interpolator = new OvershootInterpolator(0.5f);
				showRecycler.duration = 450L;
				showRecycler.start();
				final ViewUtils.AlphaTransition showPhoto = ViewUtils.AlphaTransition.create(
						views.photoView, ViewUtils.AnimationType.ALPHA_IN);
				showPhoto.delay = endDelay;
				showPhoto.duration = 450L;
				showPhoto.start();
			}
		}
	}

	/**
	 * Recycler Events
	 */
	@Override
	public final void bindTab(@NonNull final FlexibleViewHolder holder, @NonNull final Section section) {
		// Dispatches on the section's tab. Each cast assumes the adapter created the matching
		// holder type for that tab; other tabs bind nothing. Visibility is set in every branch
		// because recycled holders keep whatever state a previous bind left.
		switch (section.tab) {
			case FULL_DESC: {
				final FullDescriptionViews fullDescViews = (FullDescriptionViews) holder;
				final Furniture furniture = presenter.getState().details.furniture();
				// Collection
				if (furniture.hasCollection()) {
					final FCollection collection = furniture.collection().get();
					if (!collection.name().isEmpty()) {
						final StringBuilder builder = new StringBuilder(
								fullDescViews.collectionView.getResources().getString(R.string.furniture_collection));
						builder.append(" ").append(collection.name());
						fullDescViews.collectionView.setText(builder.toString());
						fullDescViews.collectionView.setVisibility(View.VISIBLE);
					} else {
						fullDescViews.collectionView.setVisibility(View.GONE);
					}
					if (collection.technicalInformation().isPresent()) {
						fullDescViews.technicalView.setText(collection.technicalInformation().get());
						fullDescViews.technicalView.setVisibility(View.VISIBLE);
					} else {
						fullDescViews.technicalView.setVisibility(View.GONE);
					}
				} else {
					// Without a collection, both collection-related lines are hidden.
					fullDescViews.collectionView.setVisibility(View.GONE);
					fullDescViews.technicalView.setVisibility(View.GONE);
				}
				// Description
				if (furniture.description().isPresent()) {
					fullDescViews.descriptionView.setText(furniture.description().get());
					fullDescViews.descriptionView.setVisibility(View.VISIBLE);
				} else {
					fullDescViews.descriptionView.setVisibility(View.GONE);
				}
				break;
			}
			case ALBUM: {
				// A new pager adapter is built on every bind. Layout is recomputed after each of
				// photos-per-screen, spacing and side margin is set.
				final AlbumViews albumViews = (AlbumViews) holder;
				final Context activity = getActivity();
				final Furniture furniture = presenter.getState().details.furniture();
				final NamedCountListener photoClickListener =
						(photo, position) -> presenter.openAlbum(position);
				final PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter();
				pagerAdapter.photosOnScreen = activity.getResources()
						.getFraction(R.fraction.furniture_desc_photos_on_screen, 1, 1);
				pagerAdapter.updateLayout();
				pagerAdapter.spacing = activity.getResources()
						.getDimensionPixelOffset(R.dimen.furniture_description_items_spacer);
				pagerAdapter.updateLayout();
				final int sideMargin = activity.getResources()
						.getDimensionPixelOffset(R.dimen.furniture_description_side_margin);
				final int width = ViewUtils.getSize(views.recyclerView, (View) views.recyclerView.getParent())[0];
				pagerAdapter.sideMargin = sideMargin;
				// The side margin is also given as a fraction of the recycler's measured width,
				// for example 24 px / 1080 px ≈ 0.022.
				pagerAdapter.sideMarginRatio = (float) sideMargin / width;
				pagerAdapter.updateLayout();
				pagerAdapter.setStyle(PhotoStyle.FIT_CENTER);
				pagerAdapter.setBitmapConfig(Bitmap.Config.ARGB_8888);
				pagerAdapter.prepare();
				pagerAdapter.setPhotos(furniture.albumPhotos());
				pagerAdapter.setOnPhotoClickListener(photoClickListener);
				albumViews.pager.setAdapter(pagerAdapter);
				// Restores the last page seen; the listener added below records page changes into
				// views.currentPosition.
				albumViews.pager.setCurrentItem(views.currentPosition);
				albumViews.pager.refresh();
				// Keeps the displayed album position in the views
				albumViews.pager.addOnPageChangeListener(new PageChangeListener(views));
				break;
			}
			case DETAILS: {
				final ColumnViews columnViews = (ColumnViews) holder;
				final Context activity = getActivity();
				// Local copy so the button lambdas keep this controller even after the field is
				// cleared in onDetach.
				final ICatalogController catalogController = controller;
				final Furniture furniture = presenter.getState().details.furniture();
				final String reference = furniture.reference();
				final boolean landscape = activity.getResources().getBoolean(R.bool.is_landscape);
				final boolean tablet = activity.getResources().getBoolean(R.bool.is_tablet);
				// Reference
				if (reference != null && !reference.isEmpty()) {
					// The reference is rendered as HTML, with the localized label in bold followed
					// by the reference.
					columnViews.referenceView.setText(HtmlUtils.fromHtml(
							new StringBuilder("<b>" + activity.getString(R.string.reference)).append("</b> ")
									.append(reference).toString()));
				} else {
					columnViews.referenceView.setVisibility(View.GONE);
				}
				columnViews.nameView.setText(furniture.name());
				// Price
				if (furniture.displayPrice()) {
					columnViews.priceLabelView.setVisibility(View.VISIBLE);
					columnViews.priceView.setVisibility(View.VISIBLE);
					columnViews.priceView.setText(FurniturePrices.priceAsString(furniture));
					if (FurniturePrices.ecotax(Optional.of(furniture)).intValue() > 0) {
						columnViews.ecotaxView.setVisibility(View.VISIBLE);
						columnViews.ecotaxView.setText(FurniturePrices.ecotaxAsString(Optional.of(furniture)));
					} else {
						columnViews.ecotaxView.setVisibility(View.GONE);
					}
				} else {
					columnViews.priceLabelView.setVisibility(View.GONE);
					columnViews.priceView.setVisibility(View.GONE);
					columnViews.ecotaxView.setVisibility(View.GONE);
				}
				// Buttons
				final boolean bookmarksEnabled = Bookmarks.areBookmarksEnabled(activity);
				final boolean cartEnabled = CacheContext.getInstance().settings().current().hasCart();
				// Counts the optional buttons (bookmark, cart, visualize, web), from 0 to 4. Up to
				// three buttons use 3 columns. Four buttons use 4 columns on a tablet or in
				// landscape and 2 columns otherwise, which is the only case that shows the second
				// row (2 + 2).
				final int buttonCount = (bookmarksEnabled ? 1 : 0) + (cartEnabled ? 1 : 0)
						+ (furniture.isDisplayable() ? 1 : 0) + (furniture.hasUrl() ? 1 : 0);
				final int columns;
				if (buttonCount <= 3) {
					columns = 3;
				} else if (tablet || landscape) {
					columns = 4;
				} else {
					columns = 2;
				}
				// Both rows are cleared first, so rebinding a recycled holder does not duplicate
				// buttons.
				columnViews.firstRow.removeAllViews();
				columnViews.secondRow.removeAllViews();
				columnViews.firstRow.setWeightSum(columns);
				if (buttonCount <= columns) {
					columnViews.secondRow.setVisibility(View.GONE);
				} else {
					columnViews.secondRow.setVisibility(View.VISIBLE);
					columnViews.secondRow.setWeightSum(columns);
				}
				// Buttons get 1-based positions in a fixed order (visualize, web, cart, bookmark),
				// and pickColumn maps each position to a container. For example, without visualize
				// but with web and cart, web takes position 1 and cart position 2.
				int position = 0;
				final LayoutInflater inflater = LayoutInflater.from(activity);
				if (furniture.isDisplayable()) {
					position = 1;
					final ViewGroup column = FurnitureDescriptionFragment2.pickColumn(columnViews, columns, position);
					column.addView(ButtonFactory.createButton(inflater, column,
							activity.getString(R.string.furniture_visualize), R.drawable.ic_visualization,
							view -> catalogController.visualize(furniture, false)));
				}
				if (furniture.hasUrl()) {
					position++;
					final ViewGroup column = FurnitureDescriptionFragment2.pickColumn(columnViews, columns, position);
					column.addView(ButtonFactory.createButton(inflater, column,
							activity.getString(R.string.furniture_web), R.drawable.ic_web,
							view -> catalogController.openUrl(furniture)));
				}
				if (cartEnabled) {
					position++;
					final ViewGroup column = FurnitureDescriptionFragment2.pickColumn(columnViews, columns, position);
					column.addView(ButtonFactory.createButton(inflater, column,
							ProjectOpener.getString(activity, ProjectOpener.StringKey.ADD_TO_CART), R.drawable.ic_cart,
							view -> catalogController.addToCart(furniture, false)));
				}
				if (bookmarksEnabled) {
					position++;
					final ViewGroup column = FurnitureDescriptionFragment2.pickColumn(columnViews, columns, position);
					// The bookmark button is inflated from its own layout as a BookmarkButton so
					// its bookmarked state can be set from the current bookmarks.
					final BookmarkButton button = (BookmarkButton) LayoutInflater.from(activity)
							.inflate(R.layout.fragment_description_details_item_bookmark, column, false);
					button.setText(activity.getString(R.string.furniture_bookmarks));
					button.setBookmarked(Bookmarks.isBookmarked(furniture));
					button.setOnClickListener(view -> catalogController.toggleBookmark(furniture));
					column.addView(button);
				}
				break;
			}
			case DETAILS_MORE:
				// Filling of the extra details is delegated to the views holder, which reads from
				// the presenter.
				views.fillDetails((DetailsViews) holder, getActivity(), presenter);
				break;
			case COMMENTS: {
				final CommentsViews commentsViews = (CommentsViews) holder;
				final FragmentActivity activity = getActivity();
				final DescriptionPresenter.State state = presenter.getState();
				// Old comment rows are removed first, so rebinding does not stack them.
				commentsViews.commentsLayout.removeAllViews();
				// With no comments, the title switches to the no-reviews text, the list and "see
				// all" are hidden, and the switch is left early.
				if (state.comments.isEmpty()) {
					commentsViews.titleView.setText(R.string.furniture_no_reviews);
					commentsViews.commentsLayout.setVisibility(View.GONE);
					commentsViews.seeAllView.setVisibility(View.GONE);
					break;
				}
				commentsViews.titleView.setText(R.string.furniture_reviews);
				commentsViews.commentsLayout.setVisibility(View.VISIBLE);
				commentsViews.seeAllView.setVisibility(View.VISIBLE);
				commentsViews.seeAllView.setOnClickListener(view -> presenter.openReviews());
				// Only the first three comments are displayed
				int count = 0;
				for (final Comment comment : state.comments) {
					// With five comments, rows are added for the first three and the loop stops
					// when count reaches 3.
					if (count >= 3) {
						break;
					}
					final View view = LayoutInflater.from(activity)
							.inflate(R.layout.item_comment, commentsViews.commentsLayout, false);
					((RatingBar) view.findViewById(R.id.item_comment_ratingbar)).setRating(comment.rating());
					((TextView) view.findViewById(R.id.item_comment_author)).setText(comment.author());
					((TextView) view.findViewById(R.id.item_comment_text)).setText(comment.text());
					commentsViews.commentsLayout.addView(view);
					count++;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Presenter callbacks
	 */
	@Override
	public final void onPresenterUpdate() {
		// Presenter updates are forwarded straight back to the presenter's refresh.
		presenter.refresh();
	}

	@Override
	public final void onDataChanged() {
		// Calls onBookmarksChanged with no panels at all.
		onBookmarksChanged();
	}

	/**
	 * Review presenter
	 */
	@Override
	public final void showReviews() {
		// Acts only from HIDDEN. It puts a new ReviewsFragment into the description container
		// under the tag that hideReviews looks up. The state becomes COMMENTS even when the views
		// are detached and no transaction ran.
		switch (popUpState) {
			case HIDDEN:
				if (views.attached) {
					final FragmentManager fragmentManager = getChildFragmentManager();
					final ScreenType currentScreenType = screenType;
					final FragmentTransaction transaction = fragmentManager.beginTransaction()
							.setCustomAnimations(R.anim.zoom_in_add, R.anim.zoom_out_remove);
					final ReviewsFragment fragment = new ReviewsFragment();
					final Bundle bundle = new Bundle();
					ReviewsFragment.putArguments(bundle,
							currentScreenType.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL,
							currentScreenType);
					fragment.setArguments(bundle);
					transaction.replace(R.id.fragment_description_container, fragment, "FurnitureReviewFragmentTag").commit();
				}
				popUpState = PopUpState.COMMENTS;
				break;
			case COMMENTS:
			case ALBUM:
				break;
		}
	}

	@Override
	public final void hideReviews() {
		// Acts only while COMMENTS is showing. A missing tagged fragment means there is nothing to
		// remove, but the state still returns to HIDDEN.
		switch (popUpState) {
			case COMMENTS:
				if (views.attached) {
					final FragmentManager fragmentManager = getChildFragmentManager();
					final Fragment fragment = fragmentManager.findFragmentByTag("FurnitureReviewFragmentTag");
					if (fragment != null) {
						fragmentManager.beginTransaction()
								.setCustomAnimations(R.anim.zoom_in_add, R.anim.zoom_out_remove)
								.remove(fragment)
								.commit();
					}
				}
				popUpState = PopUpState.HIDDEN;
				break;
			case HIDDEN:
			case ALBUM:
				break;
		}
	}

	/**
	 * Album presenter
	 */
	@Override
	public final void showAlbum(final int initialPosition) {
		// Acts only from HIDDEN; default falls through to the COMMENTS no-op. The starting photo
		// index goes in the arguments under INITIAL_POSITION_KEY, and the album uses fade
		// animations instead of the zoom used for reviews.
		switch (popUpState) {
			default:
			case COMMENTS:
				break;
			case HIDDEN:
				if (views.attached) {
					final FragmentManager fragmentManager = getChildFragmentManager();
					final ScreenType currentScreenType = screenType;
					final FragmentTransaction transaction = fragmentManager.beginTransaction()
							.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
					final AlbumFragment fragment = new AlbumFragment();
					final Bundle bundle = new Bundle();
					AlbumFragment.putArguments(bundle,
							currentScreenType.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL,
							currentScreenType);
					bundle.putInt("INITIAL_POSITION_KEY", initialPosition);
					fragment.setArguments(bundle);
					transaction.replace(R.id.fragment_description_container, fragment, "FurnitureAlbumFragmentTag").commit();
				}
				popUpState = PopUpState.ALBUM;
				break;
			case ALBUM:
				break;
		}
	}

	@Override
	public final void hideAlbum() {
		// Mirror of showAlbum: only the ALBUM state removes the tagged fragment and returns to
		// HIDDEN.
		switch (popUpState) {
			default:
			case COMMENTS:
			case HIDDEN:
				break;
			case ALBUM:
				if (views.attached) {
					final FragmentManager fragmentManager = getChildFragmentManager();
					final Fragment fragment = fragmentManager.findFragmentByTag("FurnitureAlbumFragmentTag");
					if (fragment != null) {
						fragmentManager.beginTransaction()
								.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
								.remove(fragment)
								.commit();
					}
				}
				popUpState = PopUpState.HIDDEN;
				break;
		}
	}

	@Override
	public final boolean onBackPressed() {
		// Returns false while no overlay is showing, so the back press is left to the caller. With
		// an overlay up, it asks the presenter to close it and reports the press as handled.
		boolean handled = true;
		switch (popUpState) {
			default:
			case HIDDEN:
				handled = false;
				break;
			case COMMENTS:
				presenter.closeReviews();
				break;
			case ALBUM:
				presenter.closeAlbum();
				break;
		}
		return handled;
	}

	/**
	 * The three overlay states; they are saved as a Serializable in onSaveInstanceState.
	 */
	private enum PopUpState {HIDDEN, COMMENTS, ALBUM}
}
