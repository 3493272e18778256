package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for user interaction with the scene; it declares no callback of its own.
 */
public interface InteractionListener {
}
