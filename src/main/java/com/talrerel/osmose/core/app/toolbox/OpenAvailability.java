package com.talrerel.osmose.core.app.toolbox;

/**
 * Whether the option that opens the AR camera is shown, and whether it can be used.
 */
public enum OpenAvailability {
    HIDDEN,
    ENABLED,
    DISABLED
}
