/*
 * Applies a new item list to a SelectableAdapter once the main looper runs it. It sorts the list
 * in place and hands header instances from the new list to matching rows that are still displayed.
 * It then swaps the adapter's data set and records the list in the adapter's items field.
 */
package com.talrerel.osmose.android.util.recycler;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.item.RecyclerItem;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class SortRunnable implements Runnable {

    private final SelectableAdapter adapter;
    private final List items;

    private SortRunnable(final SelectableAdapter adapter, final List items) {
        this.adapter = adapter;
        this.items = items;
    }

    public static Runnable create(final SelectableAdapter adapter, final List items) {
        return new SortRunnable(adapter, items);
    }

    @Override
    public final void run() {
        if (adapter.comparator.isPresent()) {
            // The adapter's comparator wins; without one, natural order is used, which throws
            // ClassCastException for items that are not Comparable.
            Collections.sort(items, (Comparator) adapter.comparator.get());
        } else {
            Collections.sort(items);
        }
        if (adapter.areHeadersShown()) {
            // Reuse the headers of the new items for the sections already displayed
            final List<IHeader> headers = Lists.newArrayList();
            // Headers are gathered from the new list with duplicates kept, so indexOf below picks
            // the first equal one.
            for (final RecyclerItem item : (List<RecyclerItem>) items) {
                if (item instanceof ISectionable) {
                    final IHeader header = ((ISectionable) item).getHeader();
                    if (header != null) {
                        headers.add(header);
                    }
                }
            }
            // Each displayed row whose header equals one from the new list is pointed at that new
            // instance, so old and new rows share one header object per section.
            for (int position = 0; position < adapter.getItemCount(); position++) {
                final RecyclerItem _item = (RecyclerItem) adapter.getItem(position);
                if (_item instanceof ISectionable) {
                    final IHeader _header = ((ISectionable) _item).getHeader();
                    if (_header != null) {
                        final int index = headers.indexOf(_header);
                        if (index >= 0) {
                            ((ISectionable) _item).setHeader(headers.get(index));
                        }
                    }
                }
            }
        }
        // The data set is swapped before items is assigned, so items still holds the previous list
        // while the update runs.
        adapter.updateDataSet(items);
        adapter.items = items;
    }
}
