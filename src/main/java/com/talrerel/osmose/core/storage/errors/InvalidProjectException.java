package com.talrerel.osmose.core.storage.errors;

/**
 * A project file that does not hold exactly one readable project.
 */
public class InvalidProjectException extends RuntimeException {

    public InvalidProjectException(final String message) {
        super(message);
    }
}
