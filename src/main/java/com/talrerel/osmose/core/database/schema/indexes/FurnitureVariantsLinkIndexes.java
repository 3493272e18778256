package com.talrerel.osmose.core.database.schema.indexes;

/** Index of the furniture variants link table. */
public final class FurnitureVariantsLinkIndexes {

    public static final String INDEX =
            "CREATE INDEX furniture_variants_link_furniture_idx ON furniture_variants_link(furniture_id)";

    private FurnitureVariantsLinkIndexes() {
    }
}
