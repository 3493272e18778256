package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.model.objects.server.ServerTag;

/**
 * One tag of a category group, shown by its value.
 */
public class SearchItemMultipleSubItem extends SearchItemBasic {

    public SearchItemMultipleSubItem(final ServerTag tag, final int position) {
        super(tag, position);
    }

    @Override
    public SearchItemType type() {
        return SearchItemType.MULTIPLE_SUB_ITEM;
    }
}
