/*
 * Replaces all of a fragment's list entries with new items; PartChooserFragment2.setItems posts it
 * to the RecyclerView. It then queues the one-time scroll to the selection when one is pending.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapter.PartChooserAdapter;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.List;

final class UpdateItemsRunnable implements Runnable {

    private final PartChooserFragment2 fragment;
    /**
     * Raw list from setItems; run casts it to PartChooserItem elements.
     */
    private final List items;

    private UpdateItemsRunnable(
            final PartChooserFragment2 fragment,
            final List items
    ) {
        this.fragment = fragment;
        this.items = items;
    }

    public static Runnable create(
            final PartChooserFragment2 fragment,
            final List items
    ) {
        return new UpdateItemsRunnable(fragment, items);
    }

    @Override
    public final void run() {
        // Clearing first makes this a full replace, not a merge; an empty list leaves no entries.
        fragment.recycler.clear();
        // Each item gets its own header built from its section header, or none when the section
        // header is absent.
        for (final PartChooserItem item : (List<PartChooserItem>)items) {
            fragment.recycler.add(
                    fragment.adapter.createItem(
                            item,
                            item.sectionHeader().isPresent() ?
                                    Optional.of(
                                            PartChooserAdapter.createHeaderItem(
                                                    item.sectionHeader().get()
                                            )
                                    ) :
                                    Optional.absent())
            );
        }
        // Scroll to the first selected entry once items are shown
        if (fragment.pendingScroll && fragment.adapter != null && fragment.adapter.getContentCount() > 0 && fragment.listHolder.attached) {
            // The scroll is queued only when pendingScroll is set, the adapter exists, it has
            // content and the list is attached. An empty result keeps pendingScroll set for a
            // later fill.
            fragment.getActivity().runOnUiThread(ScrollToFirstItemRunnable.create(fragment));
        }
    }
}
