/*
 * Shows the home slides in a swipeable pager, with two navigation panels that buttons open and
 * close, and a popup for the furniture behind a selected photo point. onAttach gets the
 * HomeController from the host and registers with it. onCreate uses that controller to build the
 * pager adapter, so the two must run in that order. onCreateView wires the buttons, then waits for
 * layout to restore the panel state and, on first creation only, add the panel child fragments.
 * The controller then drives the screen through loadSlides, refreshSelection,
 * onPointOfInterestChanged and onHomeUpdated. The screen's state is the views set, the navigation
 * state and the selected furniture.
 */
package com.talrerel.osmose.android.activities.home;

import static com.talrerel.osmose.android.activities.home.HomeNavigationFragment.State.DEFAULT_STATE;
import static com.talrerel.osmose.android.activities.home.HomeNavigationFragment.State.DISPLAY_PRIMARY;
import static com.talrerel.osmose.android.activities.home.HomeNavigationFragment.State.DISPLAY_SECONDARY;
import static com.talrerel.osmose.android.activities.home.HomeSlidesFragment.SlidesMode.SELECTED;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.CATALOG_IN_HOME_PRIMARY;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.CATALOG_IN_HOME_SECONDARY;
import static com.talrerel.osmose.android.util.ViewUtils.AnimationCallback.ANIMATE;
import static com.talrerel.osmose.android.util.ViewUtils.AnimationCallback.INSTANT;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.adapter.HomeSlideAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.HomeController;
import com.talrerel.osmose.android.ui.screen.HomeController.PanelContent;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.ui.screen.SlidesView;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.video.VideoFragment;
import com.talrerel.osmose.android.util.overlays.PopupController;
import com.talrerel.osmose.android.util.views.PointSelectable;
import com.talrerel.osmose.android.util.views.ShowCase;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.app.error.ErrorReport;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: a pager of home slides with primary and secondary navigation panels and a furniture popup.
 */
public final class HomeFragment extends BaseCatalogFragment implements SlidesView, PopupController.PopupListener {

    /**
     * Set in onAttach and nulled in onDetach. onCreate and the view callbacks use it without a
     * null check, so they rely on being called between those two.
     */
    HomeController homeController;
    /**
     * Built in onCreate from the controller's home data. Its slides list is indexed by pager
     * position, and refreshSelection and PageChangeListener use that index.
     */
    private HomeSlideAdapter pagerAdapter;
    /**
     * Furniture for the current photo point of information. It is cleared when a new point
     * arrives, filled once the load emits, kept across recreation through CURRENT_FURNITURE_TAG,
     * and read on completion to decide whether the popup opens.
     */
    private Optional<Furniture> selectedFurniture = Optional.absent();

    /**
     * Final, so the same view set, with its navigation, popup and arrows objects, outlives each
     * onCreateView/onDestroyView cycle. Only its view references come and go, and its attached
     * flag guards code that may run while no view exists.
     */
    final HomeViews views = new HomeViews();

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // A null controller passes the cast, so the explicit check is what reports a host that
        // supplies none. A controller of the wrong type fails at the cast itself.
        this.homeController = (HomeController) host.getController(ScreenType.HOME);
        if (this.homeController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
        }
        this.homeController.register(this);
        // Registered a second time, viewed as PointSelectable. onDetach undoes both registrations.
        this.homeController.register((PointSelectable) this);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            // Restores the furniture saved by onSaveInstanceState. A missing key gives null, which
            // fromNullable turns into absent.
            this.selectedFurniture = Optional.fromNullable((Furniture) bundle.getSerializable(CURRENT_FURNITURE_TAG));
        }
        this.pagerAdapter = new HomeSlideAdapter(getChildFragmentManager(), this.homeController.getHomeData());
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The furniture is saved even when no view exists. View-related state is saved only while
        // the views are attached, because the navigation, popup and arrows hold nothing useful
        // otherwise.
        if (this.selectedFurniture.isPresent()) {
            outState.putSerializable(CURRENT_FURNITURE_TAG, this.selectedFurniture.get());
        }
        if (this.views.attached) {
            // Save navigation state.
            final HomeNavigationFragment navigation = this.views.navigation;
            if (navigation.attached) {
                outState.putSerializable(HOME_FRAGMENT_NAVIGATION_STATE_TAG, navigation.state);
            }

            this.views.popup.saveState(outState);
            this.views.arrows.saveState(outState);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate layout.
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Passing the saved bundle lets the arrows, navigation and popup restore their own state
        // as they bind.
        this.views.attach(view, savedInstanceState);

        // The primary container gets a springboard-specific width only in SPRINGBOARD mode. Every
        // other mode uses the standard home container size.
        this.views.primaryContainer.getLayoutParams().width = getResources()
                .getDimensionPixelOffset((this.homeController.getState().primary.mode == PanelContent.SPRINGBOARD)
                        ? R.dimen.home_containers_springboard_size
                        : R.dimen.home_containers_size);
        // A tap on the dimmed backdrop closes whichever panel is open.
        this.views.navigation.dimView.setOnClickListener((final View v) -> this.views.navigation.dismissDisplayed(ANIMATE));

        // Initialize the pager.
        this.views.photoPager.setOffscreenPageLimit(3);
        this.views.photoPager.setAdapter(this.pagerAdapter);

        // Enable navigation buttons if content is available for them.
        final boolean enabledNavigationPrimary = this.homeController.getState().primary.mode != PanelContent.NONE;
        this.views.navigation.catalogsButton.setEnabled(enabledNavigationPrimary);
        this.views.navigation.catalogsButton.setVisibility(enabledNavigationPrimary ? View.VISIBLE : View.GONE);
        this.views.navigation.catalogsButton.setText(this.homeController.getState().primary.label);
        this.views.navigation.catalogsButton.setOnClickListener(enabledNavigationPrimary ? (final View v) -> {
            final HomeNavigationFragment navigation = this.views.navigation;
            // Three-state toggle. From DEFAULT it opens primary and dims. From PRIMARY it closes
            // primary and clears the dim. From SECONDARY it swaps panels and leaves the dim on,
            // since it is already shown.
            switch (navigation.state) {
                case DEFAULT_STATE:
                    navigation.showPrimary(ANIMATE);
                    navigation.animateDim(true, ANIMATE);
                    navigation.state = DISPLAY_PRIMARY;
                    break;
                case DISPLAY_PRIMARY:
                    navigation.hidePrimary(ANIMATE);
                    navigation.animateDim(false, ANIMATE);
                    navigation.state = DEFAULT_STATE;
                    break;
                case DISPLAY_SECONDARY:
                    navigation.hideSecondary(ANIMATE);
                    navigation.showPrimary(ANIMATE);
                    navigation.state = DISPLAY_PRIMARY;
                    break;
            }
        } : null);
        final boolean enabledNavigationSecondary = this.homeController.getState().secondary.mode != PanelContent.NONE;
        this.views.navigation.slidesButton.setEnabled(enabledNavigationSecondary);
        this.views.navigation.slidesButton.setVisibility(enabledNavigationSecondary ? View.VISIBLE : View.GONE);
        this.views.navigation.slidesButton.setText(this.homeController.getState().secondary.label);
        this.views.navigation.slidesButton.setOnClickListener(enabledNavigationSecondary ? (final View v) -> {
            final HomeNavigationFragment navigation = this.views.navigation;
            // Mirror of the primary toggle. The secondary button opens or closes its own panel, or
            // swaps over from primary while keeping the dim.
            switch (navigation.state) {
                case DEFAULT_STATE:
                    navigation.showSecondary(ANIMATE);
                    navigation.animateDim(true, ANIMATE);
                    navigation.state = DISPLAY_SECONDARY;
                    break;
                case DISPLAY_PRIMARY:
                    navigation.hidePrimary(ANIMATE);
                    navigation.showSecondary(ANIMATE);
                    navigation.state = DISPLAY_SECONDARY;
                    break;
                case DISPLAY_SECONDARY:
                    navigation.hideSecondary(ANIMATE);
                    navigation.animateDim(false, ANIMATE);
                    navigation.state = DEFAULT_STATE;
                    break;
            }
        } : null);

        // Wait for layout to initialize.
        ViewUtils.whenLaidOut(view, () -> {
            // Listen to page changes.
            this.views.pageListener = new PageChangeListener();
            // The page listener is added only now, so pager setup above does not report page
            // selections to the controller.
            this.views.photoPager.addOnPageChangeListener(this.views.pageListener);

            // Restore the navigation state
            final HomeNavigationFragment navigation = this.views.navigation;
            // Replays the stored navigation state with INSTANT so a recreated view shows the right
            // panel without animating. Each case sets both panels and the dim explicitly,
            // overriding whatever the layout started with.
            switch (navigation.state) {
                case DEFAULT_STATE:
                    navigation.hidePrimary(INSTANT);
                    navigation.hideSecondary(INSTANT);
                    navigation.animateDim(false, INSTANT);
                    break;
                case DISPLAY_PRIMARY:
                    navigation.showPrimary(INSTANT);
                    navigation.hideSecondary(INSTANT);
                    navigation.animateDim(true, INSTANT);
                    break;
                case DISPLAY_SECONDARY:
                    navigation.showSecondary(INSTANT);
                    navigation.hidePrimary(INSTANT);
                    navigation.animateDim(true, INSTANT);
                    break;
            }

            // Setup popup.
            this.views.popup.setOffset(this.views.navigation.getButtonsHeight(), true);
            // Now add the child panel fragments.
            if (savedInstanceState == null) {
                final int padding = this.views.navigation.getButtonsHeight();

                // Add the primary fragment.
                CatalogFragment primaryFragment = null;
                // CATALOGS and DIRECT_CHILDREN start with no catalog or company, while PARAMETRIC
                // and SPRINGBOARD start at the configured one. Any other mode, such as NONE,
                // leaves the fragment null and nothing is added.
                switch (this.homeController.getState().primary.mode) {
                    case CATALOGS:
                        primaryFragment = CatalogFragment.newInstance(
                                padding,
                                CATALOG_IN_HOME_PRIMARY,
                                false,
                                new NavigationState(null, null, NavigationState.DisplayMode.CATALOGS)
                        );
                        break;
                    case DIRECT_CHILDREN:
                        primaryFragment = CatalogFragment.newInstance(
                                padding,
                                CATALOG_IN_HOME_PRIMARY,
                                false,
                                new NavigationState(null, null, NavigationState.DisplayMode.DIRECT_CHILDREN)
                        );
                        break;
                    // PARAMETRIC and SPRINGBOARD both pass the configured catalog, company and
                    // category. They differ in display mode.
                    case PARAMETRIC:
                        primaryFragment = CatalogFragment.newInstance(
                                padding,
                                CATALOG_IN_HOME_PRIMARY,
                                false,
                                new NavigationState(
                                        this.homeController.getState().primary.catalog,
                                        this.homeController.getState().primary.company,
                                        this.homeController.getState().primary.category,
                                        NavigationState.DisplayMode.DIRECT_CHILDREN
                                )
                        );
                        break;
                    case SPRINGBOARD:
                        primaryFragment = CatalogFragment.newInstance(
                                padding,
                                CATALOG_IN_HOME_PRIMARY,
                                false,
                                new NavigationState(
                                        this.homeController.getState().primary.catalog,
                                        this.homeController.getState().primary.company,
                                        this.homeController.getState().primary.category,
                                        NavigationState.DisplayMode.SPRINGBOARD
                                )
                        );
                        break;
                }
                if (primaryFragment != null) {
                    getChildFragmentManager().beginTransaction().add(R.id.fragment_home_primary_container, primaryFragment).commit();
                }

                // Add the secondary fragment.
                BaseCatalogFragment secondaryFragment = null;
                // Only PARAMETRIC, a catalog view, and SLIDES, a slides fragment, fill the
                // secondary container. Both are held as BaseCatalogFragment.
                switch (this.homeController.getState().secondary.mode) {
                    case PARAMETRIC:
                        secondaryFragment = CatalogFragment.newInstance(
                                padding,
                                CATALOG_IN_HOME_SECONDARY,
                                false,
                                new NavigationState(
                                        this.homeController.getState().secondary.catalog,
                                        this.homeController.getState().secondary.company,
                                        this.homeController.getState().secondary.category,
                                        NavigationState.DisplayMode.DIRECT_CHILDREN
                                )
                        );
                        break;
                    case SLIDES:
                        secondaryFragment = new HomeSlidesFragment();
                        final Bundle args = new Bundle();
                        // The slides fragment gets the same top padding as the catalogs, through
                        // its arguments.
                        args.putInt(HOME_SLIDES_PADDING_TAG, padding);
                        secondaryFragment.setArguments(args);
                        break;
                }
                if (secondaryFragment != null) {
                    getChildFragmentManager().beginTransaction().add(R.id.fragment_home_secondary_container, secondaryFragment).commit();
                }
            }
        });

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Reapplies the controller's current slides mode on every start, then asks the controller
        // to refresh.
        this.pagerAdapter.setSlides(this.homeController.getState().slidesMode);
        this.homeController.refresh();
    }

    @Override
    public final void onDestroyView() {
        // Detaches the views before the superclass tears down the view, while the pager and
        // controllers still exist.
        this.views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // The null check covers a detach without a completed attach, for example when onAttach
        // threw before registering.
        if (this.homeController != null) {
            this.homeController.unregister(this);
            this.homeController.unregister((PointSelectable) this);
        }
        this.homeController = null;

        super.onDetach();
    }

    @Override
    public final boolean onBackPressed() {
        // Back handling in order: first an open navigation panel closes. Failing that, an open
        // popup closes and this fragment clears the point selection. Only when neither was open
        // does the press pass through, returning false.
        boolean consumed = true;

        if (!this.views.navigation.dismissDisplayed(ANIMATE)) {
            if (this.views.popup.close(ANIMATE)) {
                this.homeController.selectPointOfInformation(Optional.of(this), Optional.absent());
            } else {
                consumed = false;
            }
        }

        return consumed;
    }

    @Override
    public final void loadSlides() {
        // With zero slides the default background replaces the pager. Otherwise the background is
        // hidden and the pager is refreshed, but only if the views are attached.
        this.pagerAdapter.setSlides(this.homeController.getState().slidesMode);
        if (this.pagerAdapter.getCount() <= 0) {
            setEmptyState(true);
        } else {
            setEmptyState(false);
            if (this.views.attached) {
                this.views.photoPager.refresh();
            }
        }
    }

    @Override
    public final void refreshSelection(final int newSlideMode) {
        if (!this.views.attached) {
            return;
        }
        // newSlideMode is one-based: 1 maps to values()[0]. A value below 1 or above the number of
        // modes throws. Only SELECTED closes the navigation panel. Every other mode just moves the
        // pager.
        switch (HomeSlidesFragment.SlidesMode.values()[newSlideMode - 1]) {
            case SELECTED:
                this.views.navigation.dismissDisplayed(ANIMATE);
                break;
        }
        final HomeSlide slideSelection = this.homeController.getHomeData().selectedSlide.orNull();
        if (slideSelection != null) {
            // Moves the pager to the controller's selected slide, located by its position in the
            // adapter's slide list.
            this.views.photoPager.setCurrentItem(this.pagerAdapter.slides.indexOf(slideSelection));
        }
    }

    @Override
    public final void onPointOfInterestChanged(final Optional<PhotoPointOfInformation> photoPOI) {
        if (photoPOI.isPresent()) {
            // Clears the old furniture before loading, so completion can tell whether the new load
            // produced any.
            this.selectedFurniture = Optional.absent();
            final List<Long> furnitureId = new ArrayList<>();
            furnitureId.add(photoPOI.get().getFurnitureId());
            // Looks up the single furniture id on the main thread, tracked under
            // LoadType.FURNITURE. Each emission overwrites selectedFurniture, so the last one
            // wins.
            subscriptions.track(
                    LoadType.FURNITURE,
                    CacheContext
                            .getInstance().furnitureLoader()
                            .findByIds(furnitureId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    (final Furniture furniture) -> this.selectedFurniture = Optional.fromNullable(furniture),
                                    (final Throwable t) -> {
                                        // On failure the screen is reset as if nothing was picked:
                                        // furniture cleared, point deselected, popup closed. The
                                        // host then shows an error tagged with the point id and
                                        // furniture id.
                                        this.selectedFurniture = Optional.absent();
                                        this.homeController.selectPointOfInformation(Optional.of(this), Optional.absent());
                                        this.views.popup.close(ANIMATE);
                                        this.host.showError(
                                                ErrorReport
                                                        .from(t)
                                                        .with("PhotoPOI : " + photoPOI.get().getId())
                                                        .with("Furniture : " + photoPOI.get().getFurnitureId())
                                                        .message
                                        );
                                    },
                                    () -> {
                                        // On completion the popup opens only if furniture arrived.
                                        // If the load finished empty, the point is deselected
                                        // instead, so the selection does not point at nothing.
                                        if (this.selectedFurniture.isPresent()) {
                                            this.views.popup.show(this, new PopupController.FurniturePopupItem(this.selectedFurniture.get()), ANIMATE);
                                        } else {
                                            this.homeController.selectPointOfInformation(Optional.of(this), Optional.absent());
                                        }
                                    }
                            )
            );
        } else {
            // An absent point closes any popup that is open.
            this.views.popup.close(ANIMATE);
        }
    }

    @Override
    public final void onHomeUpdated() {
        // Jumps back to the first slide after a home update, but only when a pager exists and has
        // pages.
        if (this.views.attached && this.pagerAdapter.getCount() > 0) {
            this.views.photoPager.setCurrentItem(0);
        }
    }

    @Override
    public final boolean onShowcaseRequested(final Object topic) {
        // The video help plays only when the settings give a non-empty URL. With an empty URL the
        // topic matches nothing below and goes to the superclass.
        if (HOME_SCREEN_VIDEO_ID.equals(topic)) {
            String remoteVideoUrl = CacheContext.getInstance().settings().homePage().videoUrl;
            if (!remoteVideoUrl.isEmpty()) {
                // In store mode, prefer a local copy of the video from the DCIM folder.
                if (AppSettings.getBooleanParameter("STORE_MODE")) {
                    final String note = getString(R.string.local_video_name);
                    if (note != null && !note.isEmpty()) {
                        final File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        if (sdCard != null) {
                            final File videoFile = new File(sdCard, note);
                            if (videoFile.exists()) {
                                remoteVideoUrl = videoFile.getAbsolutePath();
                            }
                        }
                    }
                }
                VideoFragment.show(getFragmentManager(), this.host.getVideoView(), remoteVideoUrl);
                return true;
            }
        }
        boolean consumed = true;
        // Help is anchored to the secondary button when both the resource flag and the
        // displaySecondaryButton setting are true. Otherwise it goes to the primary button if that
        // is displayed. With neither, a generic no-catalog help shows with no target.
        if (HOME_SCREEN_CATALOG_ID.equals(topic)) {
            // Point the help at the secondary or primary navigation button when it is displayed.
            Button target = null;
            int layoutId = 0;
            if (getResources().getBoolean(R.bool.home_help_on_secondary_button) && CacheContext.getInstance().settings().homePage().displaySecondaryButton) {
                target = this.views.navigation.slidesButton;
                layoutId = R.layout.showcase_home_catalog_secondary;
            } else if (CacheContext.getInstance().settings().homePage().displayPrimaryButton) {
                target = this.views.navigation.catalogsButton;
                layoutId = R.layout.showcase_home_catalog_primary;
            }

            if (target != null) {
                ShowCase
                        .show(
                                getActivity(),
                                layoutId,
                                showCase -> {
                                    showCase.dismiss(getActivity());
                                    // Dismissing the help also turns it off for this topic through
                                    // AppSettings, so it is not requested again.
                                    AppSettings.disableScreenHelp(HOME_SCREEN_CATALOG_ID);
                                }
                        )
                        .setTarget(target);
            } else {
                ShowCase
                        .show(
                                getActivity(),
                                R.layout.showcase_home_nocatalog,
                                showCase -> {
                                    showCase.dismiss(getActivity());
                                    AppSettings.disableScreenHelp(HOME_SCREEN_CATALOG_ID);
                                }
                        );
            }
        } else if (HOME_SCREEN_DRAWER_ID.equals(topic)) {
            ShowCase
                    .show(
                            getActivity(),
                            R.layout.showcase_home_drawer,
                            showCase -> {
                                showCase.dismiss(getActivity());
                                AppSettings.disableScreenHelp(HOME_SCREEN_DRAWER_ID);
                            }
                    )
                    .setTarget(this.host.getHelpView());
        } else {
            // Any other topic is left to the superclass, whose answer is returned.
            consumed = super.onShowcaseRequested(topic);
        }

        return consumed;
    }

    private void setEmptyState(final boolean isEmpty) {
        // Acts only on a real change. For example, isEmpty true with the background GONE gives
        // true == true, so the swap runs. isEmpty true with the background already VISIBLE gives
        // true == false, so it does nothing. Repeated calls therefore do not reload the image.
        if (this.views != null && this.views.attached && isEmpty == (this.views.defaultBackground.getVisibility() == View.GONE)) {
            this.views.photoPager.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            this.views.defaultBackground.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            if (isEmpty) {
                // The default home image loads with the shared center-crop options.
                this.views.defaultBackground.set(
                        Glide
                                .with(this.views.defaultBackground.getContext())
                                .load(R.drawable.default_background_home)
                                .apply(HomeViews.PHOTO_OPTIONS)
                                .listener(
                                        new RequestListener<Drawable>() {

                                            @Override
                                            public final boolean onResourceReady(
                                                    final Drawable arg0,
                                                    final Object arg1,
                                                    final Target<Drawable> arg2,
                                                    final DataSource arg3,
                                                    final boolean arg4
                                            ) {
                                                // Reveals the background once its image is ready.
                                                ViewUtils.reveal(HomeFragment.this.views.defaultBackground);
                                                // Returning false from both callbacks leaves Glide
                                                // to set the image, or handle the failure, on the
                                                // target as usual.
                                                return false;
                                            }

                                            @Override
                                            public final boolean onLoadFailed(final GlideException e, final Object model,
                                                    final Target<Drawable> target, final boolean isFirstResource) {
                                                return false;
                                            }
                                        }
                                )
                );
            }
        }
    }

    // PopupListener
    @Override
    public final void onItemAdded(final PopupController.PopupItem item) {
        // The popup is shown here only with FurniturePopupItem, which this cast and the one in
        // onItemRemoved rely on. Adding or removing an item just forwards the furniture to the
        // controller.
        this.homeController.addFurniture(((PopupController.FurniturePopupItem) item).furniture);
    }

    @Override
    public final void onItemRemoved(final PopupController.PopupItem item) {
        this.homeController.removeFurniture(((PopupController.FurniturePopupItem) item).furniture);
    }

    @Override
    public final void onPopupClosed() {
        // Closing the popup clears the point selection with no source fragment, while
        // onBackPressed passes this fragment as the source.
        this.homeController.selectPointOfInformation(Optional.absent(), Optional.absent());
    }

    // - Utils
    private enum LoadType {
        /**
         * Key under which the furniture load subscription is tracked.
         */
        FURNITURE
    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public final void onPageSelected(final int position) {
            super.onPageSelected(position);
            // A swipe selects the slide at that position with mode ALL, naming this fragment as
            // the source. The null guards cover callbacks that arrive after onDetach has cleared
            // the controller.
            if (HomeFragment.this.pagerAdapter != null && HomeFragment.this.homeController != null) {
                HomeFragment.this.homeController.selectSlide(Optional.of(HomeFragment.this), HomeFragment.this.pagerAdapter.slides.get(position), HomeSlidesFragment.SlidesMode.ALL);
            }
        }
    }

    // - Tags
    private static final String CURRENT_FURNITURE_TAG = "CURRENT_FURNITURE_TAG";
    /**
     * Bundle key for the slides fragment's padding argument. The navigation state tag keys the
     * saved navigation state.
     */
    private static final String HOME_SLIDES_PADDING_TAG = "HOME_SLIDES_PADDING_TAG";
    private static final String HOME_FRAGMENT_NAVIGATION_STATE_TAG = "HOME_FRAGMENT_NAVIGATION_STATE_TAG";
    /**
     * Showcase topic ids compared in onShowcaseRequested. The catalog and drawer ids are also the
     * keys passed to AppSettings.disableScreenHelp.
     */
    private static final String HOME_SCREEN_VIDEO_ID = "HOME_SCREEN_VIDEO_ID";
    private static final String HOME_SCREEN_CATALOG_ID = "HOME_SCREEN_CATALOG_ID";
    private static final String HOME_SCREEN_DRAWER_ID = "HOME_SCREEN_DRAWER_ID";
}
