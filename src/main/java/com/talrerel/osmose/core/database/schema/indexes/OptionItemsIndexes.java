package com.talrerel.osmose.core.database.schema.indexes;

/** Index of the option items table. */
public final class OptionItemsIndexes {

    public static final String INDEX = "CREATE INDEX option_items_link_type_idx ON option_items(link_type)";

    private OptionItemsIndexes() {
    }
}
