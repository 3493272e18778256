/*
 * Holds two index statements for documents: a composite on fileable id then type, and one on file
 * type alone.
 */
package com.talrerel.osmose.core.database.sql.statements;

/** Indexes of the documents table. */
public final class DocumentSql {

    public static final String FIRST_STATEMENT =
            "CREATE INDEX documents_fileable_idx ON documents(fileable_id, fileable_type)";
    public static final String SECOND_STATEMENT =
            "CREATE INDEX documents_file_type_idx ON documents(file_type)";

    private DocumentSql() {
    }
}
