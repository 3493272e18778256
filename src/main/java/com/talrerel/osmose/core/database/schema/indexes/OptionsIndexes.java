package com.talrerel.osmose.core.database.schema.indexes;

/** Index of the options table. */
public final class OptionsIndexes {

    public static final String INDEX = "CREATE INDEX options_option_item_idx ON options(option_item_id)";

    private OptionsIndexes() {
    }
}
