package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.model.objects.server.ServerTag;

import java.util.List;

/**
 * A tag the user can select on its own.
 */
public class SearchItemBasic extends SearchItem {

    public final ServerTag tag;
    private boolean selected;

    public SearchItemBasic(final ServerTag tag, final int position) {
        super(position);
        this.tag = tag;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Selected when the saved tag ids of this line hold the tag. */
    public void loadSelection(final List<Long> selectedTagIds) {
        selected = selectedTagIds.contains(tag.id());
    }

    @Override
    public SearchItemType type() {
        return SearchItemType.BASIC;
    }

    @Override
    public void reset() {
        selected = false;
    }
}
