package com.talrerel.osmose.core.model.configuration;

import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

/**
 * Settings fixed by the application's version.
 */
public final class VersionConfiguration {

    /** The 3D display mode before the user picks one: the viewer, which every device has. */
    public static final Mode3d VISUALIZATION_MODE = Mode3d.VIEWER;

    private VersionConfiguration() {
    }
}
