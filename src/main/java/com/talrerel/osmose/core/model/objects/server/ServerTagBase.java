package com.talrerel.osmose.core.model.objects.server;

/**
 * What the search lists: a single tag, or the group of the tags of one category. Tags and groups
 * sort together, by catalog position, then by name.
 */
public abstract class ServerTagBase implements Comparable<ServerTagBase> {

    /** A single tag, or a group of categorized tags. */
    public enum TagType {
        SIMPLE, CATEGORIZED
    }

    public abstract TagType type();

    /** Catalog position, used for the order. */
    protected abstract int sortPosition();

    /** Name used for the order when positions are equal. */
    protected abstract String sortName();

    @Override
    public int compareTo(final ServerTagBase other) {
        final int compare = Integer.compare(sortPosition(), other.sortPosition());
        return compare != 0 ? compare : sortName().compareTo(other.sortName());
    }
}
