/*
 * Base for item decorations that skip some rows. Each getItemOffsets or onDraw pass caches the
 * RecyclerView's adapter. shouldDecorate then looks up the row's item and rejects it when its
 * layout resource is in ignoredPositions. A subclass sees the adapter only after the super call in
 * one of those passes has stored it.
 */
package com.talrerel.osmose.android.util.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.Set;

public abstract class SelectableItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Entries are matched against each item's getLayoutRes() value, not against the adapter position.
     */
    final Set<Integer> ignoredPositions = Sets.newHashSet();

    /**
     * Absent until the first offsets or draw pass, so shouldDecorate returns false before then;
     * the RecyclerView must hold a SelectableAdapter, or the cast throws ClassCastException.
     */
    private Optional<SelectableAdapter> adapter = Optional.absent();

    protected final boolean shouldDecorate(final int position) {
        if (adapter.isPresent()) {
            final IFlexible item = adapter.get().getItem(position);
            // A position without an item is not decorated.
            return item != null && !ignoredPositions.contains(item.getLayoutRes());
        } else {
            return false;
        }
    }

    @Override
    public void getItemOffsets(
        final Rect outRect,
        final View view,
        final RecyclerView parent,
        final RecyclerView.State state
    ) {
        super.getItemOffsets(outRect, view, parent, state);
        adapter = Optional.fromNullable((SelectableAdapter) parent.getAdapter());
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDraw(c, parent, state);
        adapter = Optional.fromNullable((SelectableAdapter) parent.getAdapter());
    }
}
