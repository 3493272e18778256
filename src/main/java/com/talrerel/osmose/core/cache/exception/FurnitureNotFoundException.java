package com.talrerel.osmose.core.cache.exception;

/** A furniture a saved configuration needs is not in the catalog cache. */
public class FurnitureNotFoundException extends RuntimeException {

    public FurnitureNotFoundException(String message) {
        super(message);
    }
}
