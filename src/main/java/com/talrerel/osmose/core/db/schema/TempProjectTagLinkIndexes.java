/*
 * Holds the CREATE INDEX statement for the project_id column of the TempProjectTagLinks table, in
 * a holder that cannot be instantiated.
 */
package com.talrerel.osmose.core.db.schema;

/** Indexes of the project search's scratch table. */
public final class TempProjectTagLinkIndexes {

    private TempProjectTagLinkIndexes() {
    }

    public static final class TempProjectTagLinks {
        /**
         * Lets lookups by project_id avoid scanning the whole table.
         */
        public static final String CREATE_INDEX =
                "CREATE INDEX TempProjectTagLinks_project_id_idx ON TempProjectTagLinks(project_id)";

        private TempProjectTagLinks() {
        }
    }
}
