package com.talrerel.osmose.core.model.interfaces;

import java.util.List;

/**
 * Something tags are put on.
 *
 * @param <T> the tag type
 */
public interface Taggable<T> {

    TaggableType taggableType();

    long taggableId();

    List<T> tags();

    enum TaggableType {
        PROJECT("project"),
        SHADES("shade");

        /** The value stored in the taggable_type columns. */
        public final String dbValue;

        TaggableType(final String dbValue) {
            this.dbValue = dbValue;
        }
    }
}
