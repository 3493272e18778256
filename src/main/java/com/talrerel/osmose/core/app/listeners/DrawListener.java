package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for mask drawing; it declares no callback of its own.
 */
public interface DrawListener {
}
