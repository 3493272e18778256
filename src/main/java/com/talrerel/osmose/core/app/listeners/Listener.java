package com.talrerel.osmose.core.app.listeners;

/**
 * Told when parts start loading.
 */
public interface Listener {

    void onPartsLoading();
}
