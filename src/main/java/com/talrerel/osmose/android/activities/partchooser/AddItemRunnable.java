/*
 * Adds a single part chooser item to a fragment's adapter as a Runnable, so the change can be
 * queued rather than made at once. PartChooserFragment2.onItemAdded builds it with the item and
 * the section header it found, then hands it to runOnRecycler.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.adapter.PartChooserAdapter;
import com.talrerel.osmose.android.util.recycler.items.PartChooserScreen;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

final class AddItemRunnable implements Runnable {

    private final PartChooserFragment2 fragment;
    private final PartChooserItem item;
    /**
     * Absent when the item's section has no header in the adapter.
     */
    private final Optional<PartChooserAdapter.HeaderItem> optional;

    private AddItemRunnable(
            final PartChooserFragment2 fragment,
            final PartChooserItem item,
            final Optional<PartChooserAdapter.HeaderItem> optional
    ) {
        this.fragment = fragment;
        this.item = item;
        this.optional = optional;
    }

    public static Runnable create(
            final PartChooserFragment2 fragment,
            final PartChooserItem item,
            final Optional<PartChooserAdapter.HeaderItem> optional
    ) {
        return new AddItemRunnable(fragment, item, optional);
    }

    @Override
    public final void run() {
        // The adapter builds an entry for the item under the optional header; indexOf then gives
        // that entry's position, which goes to addPendingPositions as a one-element list.
        final PartChooserScreen<PartChooserItem, ?> adapter = fragment.adapter.createItem(item, optional);
        fragment.adapter.addPendingPositions(Lists.newArrayList(fragment.adapter.indexOf(adapter)));
    }
}
