package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.model.objects.server.Accessory;

/**
 * Told when an accessory or the shades of the shown configuration change, and of each part loading
 * event.
 */
public interface AccessoryListener {

    void onEvent(ProjectState.Event event);

    void onAccessoryChanged(Accessory accessory);

    void onShadesChanged();
}
