package com.talrerel.vision.detection.corners;

import java.util.logging.Logger;

/**
 * Debug output of the corner detection, off unless enabled.
 */
public final class DebugLog {

    private static final DebugLog INSTANCE = new DebugLog();

    public boolean enabled;

    public static DebugLog instance() {
        return INSTANCE;
    }

    public void log(final String message) {
        if (enabled) {
            Logger.getLogger(DebugLog.class.getName()).info(message);
        }
    }
}
