/*
 * Backs a FlexibleAdapter with a list that is sorted on the main looper, an empty-state signal and
 * a relay for data observers. Observers handed to registerAdapterDataObserver, including the
 * RecyclerView's own, are only stored in a set. While attached, the anonymous forwarding observer
 * is the one actually registered with the base adapter, and it passes each change on to that set.
 * updateItems posts a SortRunnable that sorts, swaps the data set and replaces items. The
 * OnUpdateListener callback registered in the constructor, onUpdateEmptyView, then drives the
 * visibility and empty listeners, and detaching cancels pending posts and drops every stored
 * observer.
 */
package com.talrerel.osmose.android.util.recycler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.util.recycler.item.RecyclerItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class SelectableAdapter<I extends RecyclerItem>
    extends FlexibleAdapter<I>
    implements FlexibleAdapter.OnUpdateListener,
        FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener {

    /**
     * The handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Forwards every data change to all registered observers.
     */
    private final RecyclerView.AdapterDataObserver scrollListener = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            super.onChanged();
            for (final RecyclerView.AdapterDataObserver observer : scrollListeners) {
                observer.onChanged();
            }
        }

        @Override
        public final void onItemRangeChanged(final int positionStart, final int itemCount) {
            for (final RecyclerView.AdapterDataObserver observer : scrollListeners) {
                observer.onItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeChanged(final int positionStart, final int itemCount, final Object payload) {
            // Only the payload form is relayed, so each observer receives it once.
            super.onItemRangeChanged(positionStart, itemCount);
            for (final RecyclerView.AdapterDataObserver observer : scrollListeners) {
                observer.onItemRangeChanged(positionStart, itemCount, payload);
            }
        }

        @Override
        public final void onItemRangeInserted(final int positionStart, final int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            for (final RecyclerView.AdapterDataObserver observer : scrollListeners) {
                observer.onItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeRemoved(final int positionStart, final int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            for (final RecyclerView.AdapterDataObserver observer : scrollListeners) {
                observer.onItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            for (final RecyclerView.AdapterDataObserver observer : scrollListeners) {
                observer.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        }
    };
    /**
     * The registered data observers, created on the first registration.
     */
    private Set<RecyclerView.AdapterDataObserver> scrollListeners;
    /**
     * The visibility listeners.
     */
    final Set<OnVisibilityChangeListener> visibilityListeners = new HashSet<>();
    /**
     * The empty listeners.
     */
    final Set<OnEmptyListener> emptyListeners = new HashSet<>();
    /**
     * Current items visibility state.
     */
    private int visibilityState = VisibilityState.SHOWN;
    /**
     * Replaced only when a SortRunnable has swapped the data set, so it lags the list passed to
     * updateItems until the posted sort has run; getFilteredItems copies from it.
     */
    public List<I> items = Lists.newArrayList();
    /**
     * Filled by addPendingPositions and emptied one position at a time by removePendingPosition;
     * repeated positions collapse because it is a set.
     */
    private final Set<Integer> pendingPositions = Sets.newHashSet();
    /**
     * When present, SortRunnable sorts with it; when absent, items are sorted by natural order and
     * must then be Comparable.
     */
    public Optional<Comparator<RecyclerItem>> comparator = Optional.absent();
    /**
     * The current activity stored using a weak reference to prevent leaks.
     */
    private WeakReference<Activity> activityRef;
    /**
     * The current fragment stored using a weak reference to prevent leaks.
     */
    private WeakReference<Fragment> fragmentRef;

    /**
     * Each public constructor runs this first, so the adapter starts with an empty list and
     * receives its own update callbacks, which feed onUpdateEmptyView.
     */
    private SelectableAdapter() {
        super(Lists.newArrayList());
        addListener(this);
        setDisplayHeadersAtStartUp(true);
    }

    public SelectableAdapter(final Activity activity) {
        this();
        activityRef = new WeakReference<>(activity);
    }

    public SelectableAdapter(final Fragment fragment) {
        this();
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Get the context.
     *
     * @return the context.
     */
    public final Context getContext() {
        // The fragment takes precedence over the activity; once both weak references are cleared,
        // or neither was set, callers get an IllegalStateException rather than null.
        if (fragmentRef != null && fragmentRef.get() != null) {
            return fragmentRef.get().getContext();
        } else if (activityRef != null && activityRef.get() != null) {
            return activityRef.get();
        } else {
            throw new IllegalStateException("Adapter not attached to context");
        }
    }

    /**
     * Get a RequestManager for glide.
     *
     * @param fallback
     *     the fall back context.
     * @return the glide RequestManager and if we cannot find or create one we get a fallback one.
     */
    public final RequestManager getRequestManager(final Context fallback) {
        // A fragment is used only while resumed and an activity only while not finishing; in every
        // other case the fallback context supplies the Glide request manager.
        if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isResumed()) {
            return Glide.with(fragmentRef.get());
        } else if (activityRef != null
            && activityRef.get() != null
            && !activityRef.get().isFinishing()) {
            return Glide.with(activityRef.get());
        } else {
            return Glide.with(fallback);
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // The superclass method is called directly because the override below only stores
        // observers. Registering the same observer twice makes the base observable throw, and that
        // exception is ignored so that repeated attaches are harmless.
        try {
            super.registerAdapterDataObserver(scrollListener);
        } catch (final IllegalStateException exception) {
            // Already registered
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView rv) {
        // Both the adapter's main-looper handler and the inherited mHandler are emptied, so a
        // SortRunnable queued by updateItems never runs after detach.
        handler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        rv.stopScroll();
        try {
            super.unregisterAdapterDataObserver(scrollListener);
        } catch (final IllegalStateException exception) {
            // Not registered
        }
        // Every stored observer is dropped; after a later attach, only observers registered again
        // receive changes.
        if (scrollListeners != null) {
            scrollListeners.clear();
        }
        super.onDetachedFromRecyclerView(rv);
    }

    /**
     * Keeps the observer so that the forwarding observer notifies it.
     */
    @Override
    public final void registerAdapterDataObserver(final RecyclerView.AdapterDataObserver scrollListener) {
        // The set is created lazily and ignores a second registration of the same observer.
        // Nothing stored here hears of changes unless onAttachedToRecyclerView has registered the
        // forwarding observer.
        if (scrollListeners == null) {
            scrollListeners = Sets.newHashSet();
        }
        scrollListeners.add(scrollListener);
    }

    @Override
    public final void unregisterAdapterDataObserver(final RecyclerView.AdapterDataObserver scrollListener) {
        if (scrollListeners != null) {
            scrollListeners.remove(scrollListener);
        }
    }

    public final void addPendingPositions(final List<Integer> positions) {
        // Null or empty input changes nothing and sends no notification.
        if (positions == null || positions.isEmpty()) {
            return;
        }
        pendingPositions.addAll(positions);
        // More than five positions are collapsed into one range change from the lowest to the
        // highest position, and the caller's list is sorted in place. For example, [9, 3, 4, 7, 5,
        // 6] is sorted to [3, 4, 5, 6, 7, 9] and notifies 9 - 3 + 1 = 7 rows from position 3, gaps
        // included.
        if (positions.size() > 5) {
            Collections.sort(positions);
            notifyItemRangeChanged(
                positions.get(0),
                Math.max(
                    1,
                    positions.get(positions.size() - 1)
                        - positions.get(0)
                        + 1
                )
            );
        } else {
            // Five or fewer positions each get their own change notification, duplicates included.
            for (final Integer position : positions) {
                notifyItemChanged(position);
            }
        }
    }

    public final void selectAll() {
        // Marks every position from 0 to getItemCount() - 1 as pending, so an adapter with more
        // than five rows sends one range change starting at 0.
        final int itemCount = getItemCount();
        final List<Integer> positions = Lists.newArrayListWithCapacity(itemCount);
        for (int position = 0; position < itemCount; position++) {
            positions.add(position);
        }
        addPendingPositions(positions);
    }

    public final boolean removePendingPosition(final int position) {
        // The int is boxed, so this removes the matching position value and returns true only if
        // it was pending.
        return pendingPositions.remove(position);
    }

    public final void addVisibilityListener(
        final OnVisibilityChangeListener onVisibilityChangeListener
    ) {
        visibilityListeners.add(onVisibilityChangeListener);
        // The new listener is told the current state at once instead of waiting for the next
        // update.
        onVisibilityChangeListener.onVisibilityChanged(visibilityState == VisibilityState.SHOWN);
    }

    public void updateItems(final List<I> items) {
        // Runs after the current main-looper message, not synchronously; the list passed in is
        // sorted in place and then kept as the adapter's data.
        handler.post(SortRunnable.create(this, items));
    }

    public final List<I> getFilteredItems(final boolean selectAll) {
        // Works on a copy, so removals never touch items; with selectAll false, only items of type
        // OTHER remain.
        final List<I> restoredItems = Lists.newArrayList(items);
        if (!selectAll) {
            final Iterator<I> iterator = restoredItems.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getItemType() != RecyclerItem.ItemType.OTHER) {
                    iterator.remove();
                }
            }
        }
        return restoredItems;
    }

    @Override
    public final void onUpdateEmptyView(final int itemCount) {
        // Visible means no regular item is shown: zero items, or one or two items with none of
        // type OTHER. Three or more items always count as not visible, whatever their types. For
        // example, a header followed by one OTHER item gives false.
        boolean visible = itemCount <= 0;
        if (!visible && itemCount <= 2) {
            visible = getItem(0).getItemType() != RecyclerItem.ItemType.OTHER;
            if (visible && itemCount == 2) {
                visible = getItem(1).getItemType() != RecyclerItem.ItemType.OTHER;
            }
        }
        // Visibility listeners are called only when the state flips, while the empty listeners
        // below fire after every update that ends not visible.
        switch (visibilityState) {
            case VisibilityState.HIDDEN:
                if (visible) {
                    visibilityState = VisibilityState.SHOWN;
                    for (final OnVisibilityChangeListener listener : visibilityListeners) {
                        listener.onVisibilityChanged(visible);
                    }
                }
                break;
            case VisibilityState.SHOWN:
                if (!visible) {
                    visibilityState = VisibilityState.HIDDEN;
                    for (final OnVisibilityChangeListener listener : visibilityListeners) {
                        listener.onVisibilityChanged(visible);
                    }
                }
                break;
        }
        if (!visible) {
            for (final OnEmptyListener listener : emptyListeners) {
                listener.onEmpty();
            }
        }
    }

    @Override
    public final boolean onItemClick(final android.view.View view, final int position) {
        // Items that are not OTHER, such as headers, never reach the hook and always return false.
        final I item = getItem(position);
        // A tap on a regular item goes to the hook first.
        if (item.getItemType() == RecyclerItem.ItemType.OTHER) {
            onItemClick(item, position);
        }
        // The result goes back to FlexibleAdapter's click handling; it is true only for an OTHER
        // item that isSelectable accepts.
        return (item.getItemType() == RecyclerItem.ItemType.OTHER && isSelectable(item, position));
    }

    /**
     * Whether a click on the given regular item is handled; false by default.
     */
    public boolean isSelectable(final I item, final int position) {
        // Override to report clicks on regular items as handled.
        return false;
    }

    @Override
    public final void onItemLongClick(final int position) {
        // A long click reaches the same per-item hook as a click, again only for OTHER items, and
        // returns nothing.
        final I item = getItem(position);
        if (item.getItemType() == RecyclerItem.ItemType.OTHER) {
            onItemClick(item, position);
        }
    }

    /**
     * Hook for a regular item at the given position; does nothing by default.
     */
    public void onItemClick(final I item, final int position) {
    }

    /**
     * Observer of the empty state of the adapter.
     */
    public interface OnVisibilityChangeListener {

        /**
         * Called on registration and whenever the adapter starts or stops holding only
         * non-regular items (true when it holds no regular item).
         */
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Listener notified after each update in which the adapter holds regular items.
     */
    public interface OnEmptyListener {

        /**
         * Called when the adapter holds regular items after an update.
         */
        void onEmpty();
    }

    /**
     * Possible empty states of the adapter.
     */
    private static final class VisibilityState {

        /**
         * The adapter holds no regular item.
         */
        public static final int SHOWN = 1;
        /**
         * The adapter holds regular items.
         */
        public static final int HIDDEN = 2;

        protected VisibilityState() {
        }
    }
}
