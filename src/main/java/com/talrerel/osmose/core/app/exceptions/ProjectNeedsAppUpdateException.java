package com.talrerel.osmose.core.app.exceptions;

/**
 * A project file was written by a newer version of the app.
 */
public class ProjectNeedsAppUpdateException extends RuntimeException {
}
