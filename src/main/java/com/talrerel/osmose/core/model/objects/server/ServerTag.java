package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A tag of the catalog, put on shades by the server. A name "Category:Value" puts the tag in a
 * category; the search groups the tags of a category.
 */
public class ServerTag extends ServerTagBase {

    /** Separates a tag's category from its value in its name. */
    private static final String CATEGORY_SEPARATOR = ":";

    private final long id;
    private final String name;
    private final Catalog catalog;
    private final int position;

    public ServerTag(final long id, final String name, final Catalog catalog, final int position) {
        this.id = id;
        this.name = name;
        this.catalog = catalog;
        this.position = position;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public Catalog catalog() {
        return catalog;
    }

    public int position() {
        return position;
    }

    /** True when the name holds a category before the separator. */
    public boolean isCategorized() {
        final int index = name == null ? -1 : name.indexOf(CATEGORY_SEPARATOR);
        return index > 0 && index < name.length() - 1;
    }

    /** The category of a categorized tag, else its name. */
    public String categoryOrName() {
        return isCategorized() ? name.substring(0, name.indexOf(CATEGORY_SEPARATOR)).trim() : name;
    }

    /** The value of a categorized tag (the name after its category), else its name. */
    public String valueName() {
        return isCategorized() ? name.substring(name.indexOf(CATEGORY_SEPARATOR) + 1).trim() : name;
    }

    /** The name to show alone: "Category Value" for a categorized tag, else the name. */
    public String displayableFullName() {
        return isCategorized() ? categoryOrName() + " " + valueName() : name;
    }

    @Override
    public TagType type() {
        return TagType.SIMPLE;
    }

    @Override
    protected int sortPosition() {
        return position;
    }

    @Override
    protected String sortName() {
        return categoryOrName();
    }

    /** The tags of one category, placed where their first tag is. */
    public static class ServerTags extends ServerTagBase {

        private final List<ServerTag> tags = Lists.newArrayList();

        public ServerTags(final ServerTag first) {
            tags.add(first);
        }

        public void add(final ServerTag tag) {
            tags.add(tag);
        }

        public String category() {
            return tags.get(0).categoryOrName();
        }

        public List<ServerTag> tags() {
            return tags;
        }

        @Override
        public TagType type() {
            return TagType.CATEGORIZED;
        }

        @Override
        protected int sortPosition() {
            return tags.get(0).position();
        }

        @Override
        protected String sortName() {
            return category();
        }
    }
}
