package com.talrerel.osmose.core.app.listeners;

/**
 * Told once the settings of a loaded 3D scene are applied.
 */
public interface ModelViewListener {

    void onSceneConfigured();
}
