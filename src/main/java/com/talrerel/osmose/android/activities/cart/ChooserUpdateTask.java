/*
 * Runnable posted after a chooser data load; it calls the controller's refreshView, which in turn
 * posts RefreshObserversTask.
 */
package com.talrerel.osmose.android.activities.cart;

final class ChooserUpdateTask implements Runnable {
    private final ChooserController controller;

    private ChooserUpdateTask(ChooserController controller) {
        this.controller = controller;
    }

    public static Runnable of(ChooserController controller) {
        return new ChooserUpdateTask(controller);
    }

    @Override
    public final void run() {
        controller.refreshView();
    }
}
