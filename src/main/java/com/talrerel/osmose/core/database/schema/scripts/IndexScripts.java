package com.talrerel.osmose.core.database.schema.scripts;

/** Index of the assembly locations table. */
public final class IndexScripts {

    public static final String SCRIPTS =
            "CREATE INDEX assembly_locations_type_idx ON assembly_locations(location_type)";

    private IndexScripts() {
    }
}
