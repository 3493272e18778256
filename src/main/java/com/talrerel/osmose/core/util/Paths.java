/*
 * String helpers for taking the last segment of a path and for spotting url-like strings.
 */
package com.talrerel.osmose.core.util;

/**
 * Utility methods for filesystem paths manipulation.
 *
 */
public final class Paths {

    public static String fileNameOf(final String filePath) {
        return filePath.substring(filePath.lastIndexOf((int) '/') + 1);
    }

    public static boolean isUrl(final String string) {
        return string != null && !string.isEmpty() && (
                string != null && string.startsWith("file://") ||
                        string != null && string.startsWith("about:") ||
                        string != null && string.length() >= "http://".length() &&
                                string.substring(0, "http://".length())
                                        .equalsIgnoreCase("http://") ||
                        string != null && string.length() >= "https://".length() &&
                                string.substring(0, "https://".length())
                                        .equalsIgnoreCase("https://") ||
                        string != null && string.startsWith("javascript:"));
    }
}
