package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for a change of the configurator state; it declares no callback of its own.
 */
public interface StateListener {
}
