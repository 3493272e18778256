package com.talrerel.osmose.core.model.enums.project;

import java.util.Locale;

/** What a project's furniture is shown in; stored in the project row by its lower-cased name. */
public enum EnvironmentType {
    ROOM_3D, SERVER_CAPTURE, USER_CAPTURE, WHITEPAGE_CAPTURE, WHITEPAGE_DRAFT;

    public String dbValue() {
        return name().toLowerCase(Locale.US);
    }
}
