package com.talrerel.osmose.core.util;

/**
 * Text helpers.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * The name with each character that a file name can't hold (path separators, reserved
     * punctuation, control characters) replaced by an underscore.
     */
    public static String toFileName(final String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
