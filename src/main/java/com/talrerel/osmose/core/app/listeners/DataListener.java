package com.talrerel.osmose.core.app.listeners;

/**
 * Told when the data the configurator shows changes or starts and ends loading.
 */
public interface DataListener {

    void onProjectChanged();

    void onTrackingChanged();

    void onEditorStateChanged();

    void onLoadingStarted();

    void onLoadingEnded();
}
