package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for errors; it declares no callback of its own.
 */
public interface ErrorListener {
}
