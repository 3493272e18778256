package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * A tag the user puts on a project: a name in a category. Its id is -1 until it is stored.
 */
public class LocalTag implements Serializable {

    private long id;
    private final String name;
    private final String category;

    public LocalTag(final Long id, final String name, final String category) {
        this.id = id == null ? -1L : id;
        this.name = name;
        this.category = category;
    }

    public long id() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    public String category() {
        return category;
    }

    /** Tags are the same when their name and category are. */
    @Override
    public boolean equals(final Object other) {
        return other instanceof LocalTag
            && Comparisons.equal(((LocalTag) other).name, name)
            && Comparisons.equal(((LocalTag) other).category, category);
    }

    @Override
    public int hashCode() {
        return Comparisons.hash(Comparisons.hash(0, name), category);
    }

    /** The categories of the tags the project search looks in. */
    public enum ProjectTagCategory {
        USER_LOGIN("user_login"),
        CUSTOMER_NAME("customer_name"),
        CUSTOM("custom");

        /** The value stored in the category column. */
        public final String dbValue;

        ProjectTagCategory(final String dbValue) {
            this.dbValue = dbValue;
        }
    }
}
