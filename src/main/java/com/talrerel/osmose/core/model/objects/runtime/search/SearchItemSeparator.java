package com.talrerel.osmose.core.model.objects.runtime.search;

/**
 * A separator line between two search lines.
 */
public class SearchItemSeparator extends SearchItem {

    public SearchItemSeparator(final int position) {
        super(position);
    }

    @Override
    public SearchItemType type() {
        return SearchItemType.SEPARATOR;
    }

    @Override
    public void reset() {
        // Nothing to clear.
    }
}
