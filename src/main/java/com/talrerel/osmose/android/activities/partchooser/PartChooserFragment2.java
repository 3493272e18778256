/*
 * Base for part chooser screens that show repository items in a multi-column RecyclerView through
 * a PartChooserAdapter. onCreate builds the adapter and a single-selection controller over it.
 * createContentView then inflates the layout, attaches the list holder, configures the grid and
 * sets pendingScroll. Items arrive through prepareItems, setItems and onItemAdded, and each defers
 * the adapter change to a callback or Runnable. Subclasses supply the empty-list text through
 * getTitle and the column count through getColumnCount. The helper Runnables in this package read
 * the package-private fields directly.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.fragments.partchooser.ChooserFragment;
import com.talrerel.osmose.android.adapter.PartChooserAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.android.util.recycler.SelectionActionModeController;
import com.talrerel.osmose.android.util.recycler.items.PartChooserScreen;
import com.talrerel.osmose.core.app.events.PartChooserEvents;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.Collections;
import java.util.List;

public abstract class PartChooserFragment2 extends ChooserFragment {

    /**
     * Single-selection controller over the same adapter; UpdateItemsRunnable clears it and refills
     * it entry by entry.
     */
    SelectionActionModeController<PartChooserScreen<PartChooserItem, ? extends FlexibleViewHolder>>
            recycler;
    /**
     * Built in onCreate; refreshAdapter and resetItems check it for null before use.
     */
    PartChooserAdapter adapter;
    /**
     * True when the next non-empty fill should scroll to the first selected entry; set on view
     * creation and in resetItems, and cleared by ScrollToFirstItemRunnable.
     */
    boolean pendingScroll;

    public PartChooserFragment2(final ScreenFragment.ScreenType chooserType) {
        super(chooserType);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display mode is read once here; the adapter keeps it for the fragment's life.
        adapter = new PartChooserAdapter(this, getChooserOptions().getDisplayMode());
        recycler = new SelectionActionModeController<>(
                adapter,
                SelectionActionModeController.SelectionType.SINGLE
        );
    }

    /**
     * @return the number of columns for {@link RecyclerView}. Child classes must override
     */
    protected abstract int getColumnCount();

    @Override
    protected final View createContentView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        final View view =
                inflater.inflate(R.layout.fragment_part_chooser_content_items, container, false);
        // Registered for each new view and removed in onDestroyView, so a recreated view does not
        // leave a duplicate listener behind.
        adapter.listeners.add(chooserListener);
        // Must come before the listHolder.recyclerView calls below.
        listHolder.attach(view, savedInstanceState);
        final TextView tvEmptyMessage = (TextView) view.findViewById(R.id.fragment_part_chooser_empty);
        // The subclass text, such as its no-theme or no-shade message, becomes the message shown
        // when the list is empty.
        tvEmptyMessage.setText(getTitle());
        listHolder.recyclerView.setHasFixedSize(true);
        final int columnCount = getColumnCount();
        // Header and empty-placeholder layouts span the full row. With a column count of 3, a
        // header fills one row while the parts below it sit three to a row.
        final RecyclerConfigurator configurator = RecyclerConfigurator.of(
                listHolder.recyclerView,
                adapter
        ).columns(columnCount)

                .fullSpanLayouts(new int[]{R.layout.item_part_chooser_header, R.layout.item_part_chooser_empty})
                .itemMargin(getResources().getDimensionPixelOffset(R.dimen.furniture_part_recyclers_item_margins));
        // The configurator shows this view when the adapter has no content, and this fragment
        // receives its events.
        configurator.emptyView = tvEmptyMessage;
        configurator.listener = this;
        configureRecycler(configurator);
        // The adapter is initialized only after the recycler is fully configured.
        adapter.initialize();
        // A fresh view should scroll to the selection once its items first appear.
        pendingScroll = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the add in createContentView so the adapter stops notifying this fragment after
        // its view is gone.
        adapter.listeners.remove(chooserListener);
        super.onDestroyView();
    }

    @Override
    protected final ActionCallback prepareItems(final List<PartChooserRepository.PartChooserPair> pairs) {
        ActionCallback completionCallback = NoOpCompletionCallback.getInstance();
        if (!listHolder.attached) {
            return completionCallback; // fast fail
        }
        final List itemsToAdd = Lists.newArrayList();
        // Headers are created only for sections that list all items grouped under sections.
        final boolean addHeaders =
                navigationItem.contentType == SectionItem.SectionContentType.ALL_ITEMS_WITH_SECTIONS;
        for (final PartChooserRepository.PartChooserPair pair : pairs) {
            // All items of one pair share a single header object. When pair.header.b() is false or
            // headers are off, each item gets Optional.absent().
            final Optional<PartChooserAdapter.HeaderItem> intermediateHeader =
                    pair.item.isPresent() ?
                            addHeaders ?
                                    Optional.of(
                                            PartChooserAdapter.createHeaderItem(pair.item.get())
                                    ) :
                                    Optional.absent()
                            :
                            Optional.absent();
            for (final PartChooserItem item : pair.items) {
                itemsToAdd.add(
                        adapter.createItem(
                                item,
                                intermediateHeader
                        )
                );
            }
        }
        if (!itemsToAdd.isEmpty()) {
            // The trailing spacer takes its size from footerSize; it spans the full row, so the
            // last grid row is not covered by the footer.
            itemsToAdd.add(adapter.new SpacerItem(
                    true,
                    getChooserOptions().footerSize,
                    null
            ));
        }
        // The attachment is checked again when the callback runs, because the view may have been
        // destroyed after the items were prepared.
        completionCallback = () -> {
            if (listHolder.attached) {
                adapter.updateItems(itemsToAdd);
            }
        };
        return completionCallback;
    }

    @Override
    public final void setItems(final List<? extends PartChooserItem> items) {
        if (listHolder.attached) {
            listHolder.recyclerView.post(UpdateItemsRunnable.create(this, items));
        }
    }

    @Override
    public final void onLoadingStarted() {
        if (listHolder.attached) {
            getActivity().runOnUiThread(ShowChooserRunnable.create(this));
        }
    }

    /**
     * Static so the package's Runnables can call it with just the fragment reference.
     */
    static void refreshAdapter(final PartChooserFragment2 fragment) {
        if (fragment.adapter != null) {
            fragment.adapter.refresh();
        }
    }

    @Override
    public final void onLoadingFinished() {
        if (listHolder.attached) {
            getActivity().runOnUiThread(HideChooserRunnable.create(this));
        }
    }

    /**
     * Clears all entries and re-arms pendingScroll, so the next fill scrolls to the selection
     * again.
     */
    static void resetItems(final PartChooserFragment2 fragment) {
        if (fragment.adapter != null) {
            fragment.pendingScroll = true;
            fragment.adapter.updateItems(Collections.emptyList());
        }
    }

    @Override
    public final void onItemAdded(final PartChooserEvents.ItemAddedEvent event) {
        super.onItemAdded(event);
        final PartChooserItem item = event.item;
        final int chooserType = (int) item.sectionNumber();
        final Optional<PartChooserAdapter.HeaderItem> header =
                Optional.fromNullable((PartChooserAdapter.HeaderItem) adapter.getSectionHeader(chooserType));
        final Runnable runnable =
                AddItemRunnable.create(this, item, header);
        runOnRecycler(runnable);
    }
}
