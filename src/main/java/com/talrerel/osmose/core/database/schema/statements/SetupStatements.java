package com.talrerel.osmose.core.database.schema.statements;

/** Index of the ecolix option table. */
public final class SetupStatements {

    public static final String ECOLIX_OPTION_SETUP =
            "CREATE INDEX ecolix_option_catalog_idx ON ecolix_option(catalog_id)";

    private SetupStatements() {
    }
}
