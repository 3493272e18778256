/*
 * Holds the CREATE INDEX statement for the project table's name column, so lookups and sorting by
 * name can use it.
 */
package com.talrerel.osmose.core.db.schema.tables;

/** Indexes of the project table. */
public final class ProjectIndexes {

    private ProjectIndexes() {
    }

    public static final class Project {
        public static final String CREATE_INDEX = "CREATE INDEX project_name_idx ON project(name)";

        private Project() {
        }
    }
}
