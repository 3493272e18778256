package com.talrerel.osmose.core.model.objects.runtime.search;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerTag;

import java.util.List;

/**
 * The tags of one category: the group takes its own position and each tag the next ones. The
 * "all" label is shown while no tag of the group is selected.
 */
public class SearchItemMultiple extends SearchItem {

    public final Catalog catalog;
    public final String allLabel;
    public final String category;
    private final List<SearchItemMultipleSubItem> subItems = Lists.newArrayList();

    public SearchItemMultiple(
            final Catalog catalog, final String allLabel, final String category, final int position) {
        super(position);
        this.catalog = catalog;
        this.allLabel = allLabel;
        this.category = category;
    }

    /** Adds one sub-item per tag, at the positions after the group's and its earlier sub-items. */
    public void addChoices(final List<ServerTag> tags) {
        for (final ServerTag tag : tags) {
            subItems.add(new SearchItemMultipleSubItem(tag, position + 1 + subItems.size()));
        }
    }

    public List<SearchItemMultipleSubItem> subItems() {
        return subItems;
    }

    /** Each sub-item is selected when the saved tag ids of the group hold its tag. */
    public void loadSelection(final List<Long> selectedTagIds) {
        for (final SearchItemMultipleSubItem subItem : subItems) {
            subItem.loadSelection(selectedTagIds);
        }
    }

    @Override
    public SearchItemType type() {
        return SearchItemType.MULTIPLE;
    }

    @Override
    public void reset() {
        for (final SearchItemMultipleSubItem subItem : subItems) {
            subItem.reset();
        }
    }
}
