/*
 * Stand-in for FlexibleAdapter's FlexibleViewHolder (eu.davidea:flexible-adapter), on the support
 * RecyclerView: see eu.davidea.flexibleadapter.items.IFlexible.
 */
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * A view holder that hands clicks and long clicks on its view to the adapter's listeners.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view);
        mAdapter = adapter;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public final int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    @Override
    public void onClick(final View view) {
        final int position = getFlexibleAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null
            && mAdapter.mItemClickListener.onItemClick(view, position)) {
            view.setActivated(mAdapter.isSelected(position));
        }
    }

    /**
     * In this stub, a long click only calls the listener and marks the view activated; the
     * library's view holder also supports long-press dragging, which this stub lacks.
     */
    @Override
    public boolean onLongClick(final View view) {
        final int position = getFlexibleAdapterPosition();
        if (position == RecyclerView.NO_POSITION || mAdapter.mItemLongClickListener == null) {
            return false;
        }
        mAdapter.mItemLongClickListener.onItemLongClick(position);
        view.setActivated(mAdapter.isSelected(position));
        return true;
    }
}
