package com.talrerel.osmose.android.util.recycler;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Sets up a screen's recycler: its layout manager (a grid of the given columns, where the rows of
 * the full span layouts take a whole row), the margin around each item, the adapter, the view shown
 * while the adapter holds no regular item and the listener told after each update with regular
 * items.
 */
public final class RecyclerConfigurator {

    /** Shown while the adapter holds no regular item (SelectableAdapter only). */
    public View emptyView;
    /** A SelectableAdapter.OnEmptyListener, told after each update with regular items. */
    public Object listener;

    private final RecyclerView recycler;
    private final RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private int columns = 1;
    private int itemMargin;
    private int[] fullSpanLayouts = new int[0];

    private RecyclerConfigurator(final RecyclerView.LayoutManager layoutManager, final RecyclerView recycler,
                                 final RecyclerView.Adapter adapter) {
        this.layoutManager = layoutManager;
        this.recycler = recycler;
        this.adapter = adapter;
    }

    public static RecyclerConfigurator of(final RecyclerView recycler, final RecyclerView.Adapter adapter) {
        return new RecyclerConfigurator(null, recycler, adapter);
    }

    public static RecyclerConfigurator configure(final RecyclerView recycler, final RecyclerView.Adapter adapter) {
        return of(recycler, adapter);
    }

    public static RecyclerConfigurator configure(final RecyclerView.LayoutManager layoutManager,
                                                 final RecyclerView recycler, final RecyclerView.Adapter adapter) {
        return new RecyclerConfigurator(layoutManager, recycler, adapter);
    }

    public RecyclerConfigurator columns(final int columns) {
        this.columns = columns;
        return this;
    }

    public RecyclerConfigurator itemMargin(final int itemMargin) {
        this.itemMargin = itemMargin;
        return this;
    }

    /** Item layouts (their view type) spanning a whole row, e.g. section headers. */
    public RecyclerConfigurator fullSpanLayouts(final int[] layouts) {
        this.fullSpanLayouts = layouts;
        return this;
    }

    /** Applies the configuration to the recycler. */
    public void apply() {
        if (layoutManager == null) {
            final GridLayoutManager grid = new GridLayoutManager(recycler.getContext(), columns);
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    final int type = adapter.getItemViewType(position);
                    for (final int layout : fullSpanLayouts) {
                        if (layout == type) {
                            return columns;
                        }
                    }
                    return 1;
                }
            });
            layoutManager = grid;
        }
        recycler.setLayoutManager(layoutManager);
        if (itemMargin > 0) {
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                                           final RecyclerView.State state) {
                    outRect.set(itemMargin / 2, itemMargin / 2, itemMargin / 2, itemMargin / 2);
                }
            });
        }
        recycler.setAdapter(adapter);
        if (adapter instanceof SelectableAdapter) {
            final SelectableAdapter<?> selectable = (SelectableAdapter<?>) adapter;
            if (listener instanceof SelectableAdapter.OnEmptyListener) {
                selectable.emptyListeners.add((SelectableAdapter.OnEmptyListener) listener);
            }
            if (emptyView != null) {
                final View empty = emptyView;
                selectable.addVisibilityListener(visible -> empty.setVisibility(visible ? View.VISIBLE : View.GONE));
            }
        }
    }
}
