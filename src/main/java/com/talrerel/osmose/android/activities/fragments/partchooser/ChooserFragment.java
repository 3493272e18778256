package com.talrerel.osmose.android.activities.fragments.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.ui.screen.ChooserListView;
import com.talrerel.osmose.android.ui.screen.PartChooserView;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.app.events.PartChooserEvents;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.List;

/**
 * A page of the part chooser's navigation (the stacks of the chooser's presenter show them): the
 * sections, or the entries of one or all sections, of the presenter's loaded sections. The page
 * registers on the presenter of its screen type, which refreshes it when its data changed and
 * gives it the entries applied to the configuration.
 */
public abstract class ChooserFragment extends BaseCatalogFragment implements Refreshable, ChooserListView {

    private static final String NAVIGATION_ITEM_KEY = "CHOOSER_NAVIGATION_ITEM_KEY";

    public final ListHolder listHolder = new ListHolder();
    /** The chooser's presenter, between onAttach and onDetach. */
    public PartChooserView chooserListener;
    /** What the page shows. */
    public SectionItem navigationItem;

    public ChooserFragment(final ScreenFragment.ScreenType screenType) {
        this.screenType = screenType;
    }

    /** The page's list, while its views exist. */
    public static final class ListHolder extends ViewAttachment {
        public RecyclerView recyclerView;

        @Override
        public void onAttach2(final View view, final Bundle savedState) {
            recyclerView = (RecyclerView) view.findViewById(R.id.fragment_part_chooser_recycler);
        }

        @Override
        public void onDetach2() {
            recyclerView = null;
        }
    }

    /** How the page shows its entries. */
    public final class ChooserOptions {
        /** Room kept free at the end of the list, below the chooser's bottom bar. */
        public final int footerSize = chooserListener.getState().bottomHeight;

        /** The configuration whose parts the page offers (its prices, its catalog). */
        public Configuration getDisplayMode() {
            return chooserListener.getState().getConfiguration();
        }
    }

    public ChooserOptions getChooserOptions() {
        return new ChooserOptions();
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** Builds the rows of the sections; the callback shows them. */
    protected abstract ActionCallback prepareItems(List<PartChooserRepository.PartChooserPair> pairs);

    protected abstract String getTitle();

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        navigationItem = (SectionItem) getArguments().getSerializable(NAVIGATION_ITEM_KEY);
        chooserListener = (PartChooserView) host.getController(screenType);
        chooserListener.register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createContentView(inflater, container, savedInstanceState);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        listHolder.detach();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        chooserListener.unregister(this);
        chooserListener = null;
        super.onDetach();
    }

    /** Shows the presenter's sections that the page is about. */
    @Override
    public void refresh() {
        if (listHolder.attached && chooserListener != null) {
            final List<PartChooserRepository.PartChooserPair> pairs = Lists.newArrayList();
            for (final PartChooserRepository.PartChooserPair pair : chooserListener.getState().partChooserPairs) {
                if (navigationItem.contentType != SectionItem.SectionContentType.ITEMS_OF_SECTION
                        || pair.equals(navigationItem.section.orNull())) {
                    pairs.add(pair);
                }
            }
            prepareItems(pairs).onComplete();
        }
    }

    @Override
    public final void setChooserItems(final List<? extends PartChooserItem> items) {
        setItems(items);
    }

    @Override
    public final void showContent() {
        onLoadingFinished();
    }

    @Override
    public final void hideContent() {
        onLoadingStarted();
    }

    /** The entries applied to the configuration; a page of sections shows none. */
    public void setItems(final List<? extends PartChooserItem> items) {
    }

    public void onLoadingStarted() {
    }

    public void onLoadingFinished() {
    }

    public void onItemAdded(final PartChooserEvents.ItemAddedEvent event) {
    }

    /** Runs once the list is laid out, while its views exist. */
    public void runOnRecycler(final Runnable runnable) {
        if (listHolder.attached) {
            listHolder.recyclerView.post(runnable);
        }
    }

    /** A load started: the list fades out until it ends. */
    public void showChooser() {
        if (listHolder.attached) {
            ViewUtils.AlphaTransition.create(listHolder.recyclerView, ViewUtils.AnimationType.ALPHA_OUT).start();
        }
    }

    /** The load ended: the list is shown again. */
    public void hideChooser() {
        if (listHolder.attached) {
            ViewUtils.AlphaTransition.create(listHolder.recyclerView, ViewUtils.AnimationType.ALPHA_IN).start();
        }
    }
}
