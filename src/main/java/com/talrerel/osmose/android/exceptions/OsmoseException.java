/*
 * Checked exception of this app that carries only a detail message.
 */
package com.talrerel.osmose.android.exceptions;

public final class OsmoseException extends Exception {
    public OsmoseException(final String detailMessage) {
        super(detailMessage);
    }
}
