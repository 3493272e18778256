package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for touch input; it declares no callback of its own.
 */
public interface InputListener {
}
