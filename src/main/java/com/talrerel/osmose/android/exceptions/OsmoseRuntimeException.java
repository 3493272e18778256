/*
 * Unchecked exception of this app, built with or without a detail message.
 */
package com.talrerel.osmose.android.exceptions;

public final class OsmoseRuntimeException extends RuntimeException {
    public OsmoseRuntimeException() {
    }

    public OsmoseRuntimeException(final String detailMessage) {
        super(detailMessage);
    }
}
