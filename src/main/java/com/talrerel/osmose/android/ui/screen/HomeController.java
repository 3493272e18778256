package com.talrerel.osmose.android.ui.screen;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.views.InteractiveImageView;
import com.talrerel.osmose.android.util.views.PointSelectable;
import com.talrerel.osmose.android.util.views.PointSelectionListener;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.VersionUtils;
import com.talrerel.osmose.core.database.tables.HomepagesTable;
import com.talrerel.osmose.core.database.tables.TrendTable;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.services.CatalogServices;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.BackpressureStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Controller of the home screen: the home slides of the catalog cache (home pages, then trends, by
 * position), the selected slide and point of interest, the two navigation panels, and the
 * shortcuts. Registered by the home activity under ScreenType.HOME.
 */
public final class HomeController implements ScreenFragment, PointSelectionListener {

    /** What a navigation panel of the home screen shows. */
    public enum PanelContent { NONE, CATALOGS, DIRECT_CHILDREN, PARAMETRIC, SPRINGBOARD, SLIDES }

    /** A navigation panel: its content and button label, and where it starts. */
    public static final class Panel {
        public PanelContent mode = PanelContent.NONE;
        public String label;
        public Catalog catalog;
        public Company company;
        public Optional<Category> category = Optional.absent();
    }

    /** The slides and the selected one. */
    public static final class HomeData {
        public final List<HomeSlide> slides = new ArrayList<>();
        public Optional<HomeSlide> selectedSlide = Optional.absent();
    }

    /** The state of the home screen. */
    public static final class State {
        public final Panel primary = new Panel();
        public final Panel secondary = new Panel();
        /** HomeSlidesFragment.SlidesMode of the pager. */
        public int slidesMode = 1;
    }

    private final State state = new State();
    private final HomeData homeData = new HomeData();
    private final Set<SlidesView> slidesViews = new LinkedHashSet<>();
    private final Set<PointSelectable> pointViews = new LinkedHashSet<>();
    private final Set<InteractiveImageView> photoViews = new LinkedHashSet<>();
    private BaseActivity activity;
    private boolean loaded;
    private boolean panelsRead;

    public State getState() {
        readPanels();
        return state;
    }

    public HomeData getHomeData() {
        return homeData;
    }

    @Override
    public void attachActivity(final BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The primary panel lists the catalogs, the secondary one the slides, each when the catalog's
     * home page shows its button; the catalogs also need the activity's catalog controller.
     */
    private void readPanels() {
        if (panelsRead) {
            return;
        }
        panelsRead = true;
        final VersionUtils.HomePageSettings homePage = CacheContext.getInstance().settings().homePage();
        state.primary.mode = homePage.displayPrimaryButton
                && activity.getController(ScreenType.CATALOG_IN_HOME_PRIMARY) instanceof ICatalogController
                ? PanelContent.CATALOGS : PanelContent.NONE;
        state.primary.label = activity.getString(R.string.home_primary_button_catalogs);
        state.secondary.mode = homePage.displaySecondaryButton ? PanelContent.SLIDES : PanelContent.NONE;
        state.secondary.label = activity.getString(R.string.home_secondary_button_slides);
    }

    /** The home slides of the catalog cache: home pages, then trends, each by position. */
    public static List<HomeSlide> loadSlides() {
        final DatabaseCache cache = CacheContext.getInstance().catalogDatabase;
        final List<HomeSlide> slides = Lists.newArrayList();
        final List<HomeSlide> trends = Flowable.<HomeSlide>create(
                (FlowableEmitter<HomeSlide> emitter) -> TrendTable.emitTrends(
                        (TrendTable) cache.getCache(DatabaseCache.CacheTable.TRENDS), emitter),
                BackpressureStrategy.BUFFER).toList().blockingGet();
        // Photos are read for one kind of slide at a time (one fileable type a query).
        final List<HomePage> pages = ((HomepagesTable) cache.getCache(DatabaseCache.CacheTable.HOMEPAGES)).getHomePages();
        CacheContext.getInstance().loadPhotos(pages);
        CacheContext.getInstance().loadPhotos(trends);
        slides.addAll(pages);
        slides.addAll(trends);
        Collections.sort(slides, new Comparator<HomeSlide>() {
            @Override
            public int compare(final HomeSlide first, final HomeSlide second) {
                return Long.compare(first.position(), second.position());
            }
        });
        return slides;
    }

    /** Reads the slides again and tells the views. */
    public void refresh() {
        homeData.slides.clear();
        homeData.slides.addAll(loadSlides());
        loaded = true;
        if (homeData.selectedSlide.isPresent() && !homeData.slides.contains(homeData.selectedSlide.get())) {
            homeData.selectedSlide = Optional.absent();
        }
        for (final SlidesView view : new ArrayList<>(slidesViews)) {
            view.loadSlides();
            view.onHomeUpdated();
        }
    }

    /** A slide page is shown: the slides are read once. */
    public void onHomePageAttached() {
        if (!loaded) {
            refresh();
        }
    }

    public void register(final SlidesView view) {
        slidesViews.add(view);
    }

    public void unregister(final SlidesView view) {
        slidesViews.remove(view);
    }

    public void register(final PointSelectable view) {
        pointViews.add(view);
    }

    public void unregister(final PointSelectable view) {
        pointViews.remove(view);
    }

    public void addSlidesView(final SlidesView view) {
        register(view);
    }

    public void removeSlidesView(final SlidesView view) {
        unregister(view);
    }

    public void attachPhotoView(final InteractiveImageView view) {
        photoViews.add(view);
        view.listeners.add(this);
    }

    public void detachPhotoView(final InteractiveImageView view) {
        view.listeners.remove(this);
        photoViews.remove(view);
    }

    /** Selects a slide; the other slides views follow (mode: HomeSlidesFragment.SlidesMode). */
    public void selectSlide(final Optional<? extends SlidesView> source, final HomeSlide slide, final int mode) {
        homeData.selectedSlide = Optional.fromNullable(slide);
        for (final SlidesView view : new ArrayList<>(slidesViews)) {
            if (!source.isPresent() || view != source.get()) {
                view.refreshSelection(mode);
            }
        }
    }

    /** Selects a point of interest of the trend photos; the other views follow. */
    public void selectPointOfInformation(final Optional<? extends PointSelectable> source,
                                         final Optional<PhotoPointOfInformation> point) {
        final List<PointSelectable> views = new ArrayList<>(photoViews);
        views.addAll(pointViews);
        for (final PointSelectable view : views) {
            if (!source.isPresent() || view != source.get()) {
                view.setSelectedPoint(point);
            }
        }
    }

    @Override
    public void onPointSelected(final Optional<PointSelectable> source, final Optional<PhotoPointOfInformation> point) {
        selectPointOfInformation(source, point);
    }

    /** Opens a shortcut's category in the catalog, or the barcode search for a codes shortcut; the home photo (no shortcut) opens the catalog. */
    public void openShortcut(final HomePageShortcut shortcut) {
        if (shortcut != null && shortcut.shortcutType() == HomePageShortcut.ShortcutType.QR_CODES) {
            CatalogActivity.openBarcodes(activity);
            return;
        }
        final Category category = shortcut != null && shortcut.shortcutType() == HomePageShortcut.ShortcutType.CATEGORY
                && shortcut.categoryId() != null ? CatalogServices.categoriesTable().getCategory(shortcut.categoryId()) : null;
        if (category != null) {
            final Catalog catalog = category.catalog();
            CatalogActivity.start(activity, new NavigationState(catalog,
                    CatalogServices.instance.findCompany(catalog), Optional.of(category),
                    NavigationState.DisplayMode.DIRECT_CHILDREN));
        } else {
            CatalogActivity.start(activity, NavigationState.fromSpringboard(activity));
        }
    }

    /** The furniture of a point of interest is added to the bookmarks. */
    public void addFurniture(final Furniture furniture) {
        Bookmarks.setBookmarked(true, furniture);
    }

    public void removeFurniture(final Furniture furniture) {
        Bookmarks.setBookmarked(false, furniture);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void saveState(final Bundle outState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        activity = null;
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }
}
