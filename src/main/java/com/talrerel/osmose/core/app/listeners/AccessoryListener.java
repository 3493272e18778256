package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.model.objects.server.Accessory;

/**
 * Told when an accessory or the shades of the shown configuration change.
 */
public interface AccessoryListener {

    void onAccessoryChanged(Accessory accessory);

    void onShadesChanged();
}
