/*
 * Packs the arguments of one busy-dialog request into a Runnable. Nothing happens until run, which
 * passes the stored controller, reason, optional callback and generic-loading flag unchanged to
 * ConfiguratorController.performShowDialog.
 */
package com.talrerel.osmose.android.activities.cart;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;
import com.talrerel.osmose.core.e.function.ActionCallback;

/** A show request of the configurator's event queue: shows the busy dialog of a reason. */
final class ShowDialogEvent implements Runnable {
    private final ConfiguratorController controller;
    private final BusyReason busyReason;
    private final Optional<ActionCallback> callback;
    private final boolean genericLoading;

    private ShowDialogEvent(final ConfiguratorController controller, final BusyReason busyReason,
            final Optional<ActionCallback> callback, final boolean genericLoading) {
        this.controller = controller;
        this.busyReason = busyReason;
        this.callback = callback;
        this.genericLoading = genericLoading;
    }

    /**
     * Returns the plain Runnable type, so callers only hold something to run later. The
     * constructor is private, so this factory is how instances are built.
     */
    static Runnable create(final ConfiguratorController controller, final BusyReason busyReason,
            final Optional<ActionCallback> callback, final boolean genericLoading) {
        return new ShowDialogEvent(controller, busyReason, callback, genericLoading);
    }

    @Override
    public void run() {
        ConfiguratorController.performShowDialog(controller, busyReason, callback, genericLoading);
    }
}
