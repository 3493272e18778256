package com.talrerel.osmose.core.database.exceptions;

/**
 * The AR marker set file is not in the cache.
 */
public class MarkerSetNotFoundException extends RuntimeException {

    public MarkerSetNotFoundException(String message) {
        super(message);
    }
}
