package com.talrerel.osmose.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes names safe for the file system: each file name is URL-encoded, path separators kept.
 */
public final class PathEncoding {

    private PathEncoding() {
    }

    public static String encodeFileName(final String fileName) {
        try {
            // URLEncoder writes spaces as "+", which a file URL would keep; "%20" reads back.
            return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encodes each name of the path and keeps its '/' separators. */
    public static String encodePath(final String path) {
        final String[] names = path.split("/", -1);
        final StringBuilder encoded = new StringBuilder(path.length() + 16);
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(encodeFileName(names[i]));
        }
        return encoded.toString();
    }
}
