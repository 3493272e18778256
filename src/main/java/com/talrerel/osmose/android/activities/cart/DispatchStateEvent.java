/*
 * Holds a controller and a busy reason so the hide can be queued as a Runnable and run later. run
 * passes both to the static ConfiguratorController.performDispatchState.
 */
package com.talrerel.osmose.android.activities.cart;

import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;

/** A hide request of the configurator's event queue: hides the busy dialog of a reason. */
final class DispatchStateEvent implements Runnable {
    private final ConfiguratorController controller;
    private final BusyReason busyReason;

    private DispatchStateEvent(final ConfiguratorController controller, final BusyReason busyReason) {
        this.controller = controller;
        this.busyReason = busyReason;
    }

    /**
     * The constructor is private, so tasks are only made here and typed as Runnable.
     */
    static Runnable create(final ConfiguratorController controller, final BusyReason busyReason) {
        return new DispatchStateEvent(controller, busyReason);
    }

    @Override
    public void run() {
        ConfiguratorController.performDispatchState(controller, busyReason);
    }
}
