/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter). The served 5.1.0 is built on AndroidX
 * RecyclerView, which the app's support-library RecyclerViews can't hold; this small replacement on
 * android.support.v7.widget.RecyclerView keeps only the members the app calls: items, listeners and
 * selection.
 */
package eu.davidea.flexibleadapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A RecyclerView adapter over a list of IFlexible items: each item's layout is its view type. Selected
 * positions are kept here; MODE_SINGLE keeps one selected position at a time.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int MODE_IDLE = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;
    private OnUpdateListener updateListener;
    private List<T> items;
    private final Set<Integer> selectedPositions = new TreeSet<>();
    private int mode = MODE_IDLE;
    private boolean headersShown;

    public FlexibleAdapter(final List<T> items) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    /**
     * Registers the object under each listener interface it implements; an update listener is told the
     * current item count at once.
     */
    public FlexibleAdapter<T> addListener(final Object listener) {
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        if (listener instanceof OnUpdateListener) {
            updateListener = (OnUpdateListener) listener;
            updateListener.onUpdateEmptyView(getItemCount());
        }
        return this;
    }

    /**
     * Only the flag that areHeadersShown returns is kept; no header items are put into the list,
     * unlike the library, which displays the headers of its sectionable items at start up when
     * this is true.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(final boolean displayHeaders) {
        headersShown = displayHeaders;
        return this;
    }

    public boolean areHeadersShown() {
        return headersShown;
    }

    public T getItem(final int position) {
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    public int getGlobalPositionOf(final IFlexible item) {
        return items.indexOf(item);
    }

    public void updateDataSet(final List<T> newItems) {
        items = newItems == null ? new ArrayList<T>() : new ArrayList<>(newItems);
        selectedPositions.clear();
        notifyDataSetChanged();
        if (updateListener != null) {
            updateListener.onUpdateEmptyView(getItemCount());
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        for (final T item : items) {
            if (item.getLayoutRes() == viewType) {
                return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
            }
        }
        throw new IllegalStateException("No item for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List<Object> payloads) {
        holder.itemView.setActivated(isSelected(position));
        items.get(position).bindViewHolder(this, holder, position, payloads);
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public boolean isSelected(final int position) {
        return selectedPositions.contains(position);
    }

    public void toggleSelection(final int position) {
        if (position < 0) {
            return;
        }
        final boolean selected = selectedPositions.contains(position);
        if (mode == MODE_SINGLE) {
            clearSelection();
        }
        if (selected) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
    }

    /**
     * Selects every position whose view type is not one of the given ones.
     */
    public void selectAll(final Integer... skipViewTypes) {
        // In the library, selectAll selects only the items of the given view types, or every item
        // when none is given; here the given view types are the ones left unselected.
        final List<Integer> skipped = Arrays.asList(skipViewTypes);
        for (int position = 0; position < getItemCount(); position++) {
            if (!skipped.contains(getItemViewType(position))) {
                selectedPositions.add(position);
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        final List<Integer> positions = new ArrayList<>(selectedPositions);
        selectedPositions.clear();
        for (final int position : positions) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    public interface OnUpdateListener {

        void onUpdateEmptyView(int size);
    }

    public interface OnItemClickListener {

        /**
         * @return true when the click changed the item's selection.
         */
        boolean onItemClick(android.view.View view, int position);
    }

    public interface OnItemLongClickListener {

        void onItemLongClick(int position);
    }
}
