/*
 * Runnable posted by ChooserController.refreshView; it calls notifySearchSubmitted so the attached
 * search inputs submit.
 */
package com.talrerel.osmose.android.activities.cart;

final class RefreshObserversTask implements Runnable {
    private final ChooserController controller;

    private RefreshObserversTask(ChooserController controller) {
        this.controller = controller;
    }

    public static Runnable of(ChooserController controller) {
        return new RefreshObserversTask(controller);
    }

    @Override
    public final void run() {
        controller.notifySearchSubmitted();
    }
}
