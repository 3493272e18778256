package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The tags of an assembly location: a male location fits a female one carrying all its tags.
 */
public class AssemblyTags implements Serializable {

    private final Set<String> tags;

    public AssemblyTags(final Iterable<String> tags) {
        this.tags = new TreeSet<>();
        for (final String tag : tags) {
            this.tags.add(tag);
        }
    }

    /** Tags are stored as one string, separated by ';'. */
    public static String tagsToString(final List<String> tags) {
        return Joiner.on(';').join(tags);
    }

    public static AssemblyTags tagsFromString(final String tags) {
        return new AssemblyTags(Splitter.on(';').omitEmptyStrings().split(tags == null ? "" : tags));
    }

    /**
     * Shared tags over all tags of both, from 0 (none shared) to 1 (the same tags); two empty
     * sets are alike.
     */
    public double similarityWith(final AssemblyTags other) {
        final Set<String> union = Sets.union(tags, other.tags);
        return union.isEmpty() ? 1d : (double) Sets.intersection(tags, other.tags).size() / union.size();
    }

    /** True when the other tags hold every one of these. */
    public boolean isCompatibleWith(final AssemblyTags other) {
        return other.tags.containsAll(tags);
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
