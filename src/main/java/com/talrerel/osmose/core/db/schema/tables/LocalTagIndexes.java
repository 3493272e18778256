/*
 * Holds the CREATE INDEX statements for the local_tag table and its link table, grouped by table
 * in holders that cannot be instantiated.
 */
package com.talrerel.osmose.core.db.schema.tables;

/** Indexes of the local tag tables. */
public final class LocalTagIndexes {

    private LocalTagIndexes() {
    }

    public static final class LocalTag {
        /**
         * A composite index serves lookups by category alone or by category and name, but not by
         * name alone.
         */
        public static final String CREATE_INDEX =
                "CREATE INDEX local_tag_category_name_idx ON local_tag(category, name)";

        private LocalTag() {
        }
    }

    public static final class LocalTagLink {
        /**
         * Serves lookups by taggable type alone or by type and id, the pair naming one tagged
         * object.
         */
        public static final String TAGGABLE_INDEX =
                "CREATE INDEX local_tag_link_taggable_idx ON local_tag_link(taggable_type, taggable_id)";
        public static final String TAG_INDEX = "CREATE INDEX local_tag_link_tag_idx ON local_tag_link(tag_id)";

        private LocalTagLink() {
        }
    }
}
