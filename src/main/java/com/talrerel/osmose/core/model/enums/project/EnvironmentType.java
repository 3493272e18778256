package com.talrerel.osmose.core.model.enums.project;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.util.Locale;

/** What a project's furniture is shown in; stored in the project row by its lower-cased name. */
public enum EnvironmentType {
    NONE, ROOM_3D, SERVER_CAPTURE, USER_CAPTURE, WHITEPAGE_CAPTURE, WHITEPAGE_DRAFT;

    /** The 3D mode that shows this environment: the capture modes and the white page editor. */
    public Optional<Mode3d> required3dMode() {
        switch (this) {
            case SERVER_CAPTURE:
                return Optional.of(Mode3d.FREEZE_PRECOMPUTED);
            case USER_CAPTURE:
                return Optional.of(Mode3d.FREEZE);
            case WHITEPAGE_CAPTURE:
                return Optional.of(Mode3d.FREEZE_WHITE_PAGE);
            case WHITEPAGE_DRAFT:
                return Optional.of(Mode3d.WHITEPAGE_EDITOR);
            default:
                return Optional.absent();
        }
    }

    public String dbValue() {
        return name().toLowerCase(Locale.US);
    }
}
