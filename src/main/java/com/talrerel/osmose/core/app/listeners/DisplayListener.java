package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for what the configurator displays; it declares no callback of its own.
 */
public interface DisplayListener {
}
