/*
 * Holds constant CREATE INDEX statements for three capture tables, each in its own holder class
 * that cannot be instantiated. Every index is ascending and sits on the column a row uses to reach
 * its owner: project_id, or capture_id for masks.
 */
package com.talrerel.osmose.core.db.schema.statements;

/** Indexes of the capture tables. */
public final class DDL {

    private DDL() {
    }

    public static final class UserCaptureIndexes {
        /**
         * Without IF NOT EXISTS, running this twice on one database fails.
         */
        public static final String CREATE_USER_ROOM_INDEX =
                "CREATE INDEX user_capture_project_id_idx ON user_capture(project_id ASC)";

        private UserCaptureIndexes() {
        }
    }

    public static final class WhitePageCaptureIndexes {
        public static final String CREATE_WHITEPAGE_ROOM_INDEX =
                "CREATE INDEX whitepage_capture_project_id_idx ON whitepage_capture(project_id ASC)";

        private WhitePageCaptureIndexes() {
        }
    }

    public static final class WhitePageMaskIndexes {
        /**
         * Lets a capture's masks be found without scanning the mask table.
         */
        public static final String CREATE_WHITEPAGE_MASK_ROOM_INDEX =
                "CREATE INDEX whitepage_capture_mask_capture_id_idx ON whitepage_capture_mask(capture_id ASC)";

        private WhitePageMaskIndexes() {
        }
    }
}
