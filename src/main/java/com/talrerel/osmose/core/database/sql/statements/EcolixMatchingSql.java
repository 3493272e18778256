package com.talrerel.osmose.core.database.sql.statements;

/** Index of the ecolix configuration matching table. */
public final class EcolixMatchingSql {

    public static final String STATEMENT =
            "CREATE INDEX ecolix_configuration_matching_idx"
                    + " ON ecolix_configuration_matching(furniture_id, theme_id)";

    private EcolixMatchingSql() {
    }
}
