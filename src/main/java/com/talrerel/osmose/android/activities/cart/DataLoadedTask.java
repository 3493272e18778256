package com.talrerel.osmose.android.activities.cart;

/**
 * Posted once the chooser's sections are loaded: the items applied to the configuration are read
 * again and shown as the lists' selection.
 */
final class DataLoadedTask implements Runnable {
    private final ChooserController controller;

    private DataLoadedTask(ChooserController controller) {
        this.controller = controller;
    }

    public static Runnable of(ChooserController controller) {
        return new DataLoadedTask(controller);
    }

    @Override
    public final void run() {
        controller.hideEmpty();
    }
}
