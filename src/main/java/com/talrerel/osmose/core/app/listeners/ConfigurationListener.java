package com.talrerel.osmose.core.app.listeners;

/**
 * Told when the project shown in the configurator is modified.
 */
public interface ConfigurationListener {

    void onProjectModified(boolean updateMarkers);
}
