package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for the 3D scene; it declares no callback of its own.
 */
public interface SceneListener {
}
