package com.talrerel.osmose.core.database.exceptions;

/**
 * No catalog matches the requested id.
 */
public class CatalogNotFoundException extends RuntimeException {

    public CatalogNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
