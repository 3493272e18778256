package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for changes of the 3D scene; it declares no callback of its own.
 */
public interface SceneChangeListener {
}
