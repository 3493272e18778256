/*
 * Shows the home slides in a two-column grid and mirrors the controller's selected slide. The
 * fragment registers with the HomeController as a SlidesView in onAttach and unregisters in
 * onDetach. The adapter and selection controller are built in onCreate, onCreateView binds them to
 * the RecyclerView, and onStart fills the grid from the controller's home data. A tap flows
 * through onHomeSlideSelected to controller.selectSlide, and the controller pushes changes back
 * through loadSlides and refreshSelection.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.HomeSlidesAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.callbacks.HomeSlideListener;
import com.talrerel.osmose.android.ui.screen.HomeController;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SlidesView;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.android.util.recycler.SelectionActionModeController;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

import java.util.List;

public final class HomeSlidesFragment extends BaseCatalogFragment implements SlidesView, HomeSlideListener
{
    private HomeSlidesAdapter slidesAdapter;

    private SelectionActionModeController<HomeSlidesAdapter.SlideItem> selectionController;
    private HomeController homeController;

    @Override
    public final void onAttach(final Context context)
    {
        super.onAttach(context);
        homeController = (HomeController) host.getController(ScreenFragment.ScreenType.HOME);
        // Fails at attach time when the host provides no HOME controller.
        if (homeController == null) throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
        homeController.addSlidesView(this);
    }

    @Override
    public final void onDetach()
    {
        // Unregisters so the controller stops calling into this fragment.
        if (homeController != null) homeController.removeSlidesView(this);
        homeController = null;
        super.onDetach();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Adapter and selection controller are created in onCreate, before any view exists, and
        // onCreateView binds them to each new grid.
        slidesAdapter = new HomeSlidesAdapter(this);
        // Registers this fragment as a HomeSlideListener so slide taps reach onHomeSlideSelected.
        slidesAdapter.listeners.add(this);
        selectionController = new SelectionActionModeController<>(slidesAdapter, SelectionActionModeController.SelectionType.DISABLED);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View source = inflater.inflate(R.layout.fragment_home_slides_grid, container, false);
        final RecyclerView grid = (RecyclerView) source.findViewById(R.id.fragment_home_slides_recycler);
        grid.setHasFixedSize(true);
        final RecyclerConfigurator recycler = RecyclerConfigurator.of(grid, slidesAdapter)
                .columns(2)
                .itemMargin(getResources().getDimensionPixelOffset(R.dimen.homeslides_recyclers_itemsmargin));
        // The empty view is set on the configurator before configureRecycler applies it.
        recycler.emptyView = source.findViewById(R.id.fragment_home_slides_empty);
        configureRecycler(recycler);
        return source;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Slides are reloaded on every start, so the grid reflects the controller's current data.
        loadSlides();
    }

    @Override
    public final void loadSlides()
    {
        final List<HomeSlidesAdapter.SlideItem> slides = Lists.newArrayList();
        for (final HomeSlide slide : homeController.getHomeData().slides) slides.add(slidesAdapter.toItem(slide));
        // A spacer item is added only when there is at least one slide and arguments exist. With a
        // padding of 48, SlideItem(true, 48, null) is appended after the last slide. A padding of
        // 0 adds nothing.
        if (!slides.isEmpty() && getArguments() != null)
        {
            final int padding = getArguments().getInt("HOME_SLIDES_PADDING_TAG", 0);
            if (padding > 0) slides.add(slidesAdapter.new SlideItem(true, padding, null));
        }
        slidesAdapter.setItems(slides);
        // Selection is refreshed after setItems so it applies to the new item list.
        refreshSelection(SlidesMode.ALL);
    }

    @Override
    public final void refreshSelection(final int mode)
    {
        final HomeSlide selected = homeController.getHomeData().selectedSlide.orNull();
        // With no selected slide, the selection is simply cleared. Otherwise it is rebuilt from
        // scratch: cleared, then the selected slide is converted to an item and passed to
        // onItemClick.
        if (selected == null) selectionController.clearSelection();
        else
        {
            selectionController.clearSelection();
            selectionController.onItemClick(slidesAdapter.toItem(selected));
        }
    }

    @Override
    public final void onPointOfInterestChanged(final Optional<PhotoPointOfInformation> variation)
    {}

    @Override
    public final void onHomeUpdated()
    {}

    @Override
    public final void onHomeSlideSelected(final HomeSlide slide)
    {
        // Local selection is updated first. The controller is then told, with this view as the
        // source and SELECTED as the mode. homeController is null-checked because onDetach clears
        // it.
        selectionController.clearSelection();
        selectionController.onItemClick(slidesAdapter.toItem(slide));
        if (homeController != null) homeController.selectSlide(Optional.of(this), slide, SlidesMode.SELECTED);
    }

    // Int constants telling which slides a refresh concerns
    public static final class SlidesMode
    {
        public static final int ALL = 1;
        public static final int SELECTED = 2;

        protected SlidesMode()
        {}

        private static final int[] VALUES = new int[]{ALL, SELECTED};

        public static int[] values()
        {
            // Returns a copy, so callers cannot change VALUES.
            return VALUES.clone();
        }
    }
}
