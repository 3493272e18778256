/*
 * Holds two index statements for tag_links: one on the taggable type and id pair, and one on tag
 * id.
 */
package com.talrerel.osmose.core.database.schema.statements;

/** Indexes of the tag links table. */
public final class TagLinkSchema {

    public static final String FIRST_INDEX_STATEMENT =
            "CREATE INDEX tag_links_taggable_idx ON tag_links(taggable_type, taggable_id)";
    public static final String SECOND_INDEX_STATEMENT =
            "CREATE INDEX tag_links_tag_idx ON tag_links(tag_id)";

    private TagLinkSchema() {
    }
}
