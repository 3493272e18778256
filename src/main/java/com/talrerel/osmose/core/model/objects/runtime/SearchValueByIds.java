package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Search criteria by tag ids: the selected tag ids of each search line (keyed by the line's
 * position), and the search text.
 */
public class SearchValueByIds implements Serializable {

    private final TreeMap<Integer, List<Long>> selectedTagIds = new TreeMap<>();
    private Optional<String> searchString = Optional.absent();

    /** The selected tag ids of one line, empty when none. */
    public final List<Long> selectedTagIdsForGroup(final int position) {
        final List<Long> ids = selectedTagIds.get(position);
        return ids == null ? Lists.<Long>newArrayList() : ids;
    }

    /** The selected tag ids of every line that has some, in line order. */
    public final List<List<Long>> selectedTagIds() {
        final List<List<Long>> result = Lists.newArrayList();
        for (final Map.Entry<Integer, List<Long>> entry : selectedTagIds.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    public final Optional<String> currentSearchString() {
        return searchString;
    }

    public final void setSearchString(final Optional<String> value) {
        searchString = value;
    }

    /** Whether a tag is selected or a text is typed. */
    public final boolean isActive() {
        return searchString.isPresent() || !selectedTagIds().isEmpty();
    }

    public final void reset() {
        selectedTagIds.clear();
        searchString = Optional.absent();
    }
}
