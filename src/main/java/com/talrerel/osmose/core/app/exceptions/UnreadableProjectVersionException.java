package com.talrerel.osmose.core.app.exceptions;

/**
 * A project file's version cannot be read.
 */
public class UnreadableProjectVersionException extends RuntimeException {
}
