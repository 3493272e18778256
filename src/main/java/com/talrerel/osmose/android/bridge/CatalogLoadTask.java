package com.talrerel.osmose.android.bridge;

/**
 * A runnable that loads the catalog lists from cache, then from the server.
 */
final class CatalogLoadTask implements Runnable {
    /**
     * Held as a strong reference, so the controller stays reachable for as long as this task is
     * queued or running.
     */
    private final AndroidController controller;

    /**
     * @param controller {@link AndroidController} from which to request the catalogs loading.
     */
    private CatalogLoadTask(AndroidController controller) {
        this.controller = controller;
    }

    /**
     * @param controller {@link AndroidController} from which to request the catalogs loading.
     * @return a {@link Runnable} loading the catalog lists from cache, then from the server.
     */
    public static Runnable create(AndroidController controller) {
        return new CatalogLoadTask(controller);
    }

    @Override
    public void run() {
        // The caller's executor decides the thread; this task adds no scheduling or ordering of
        // its own.
        AndroidController.showWriteProjectPermissionGranted(controller);
    }
}
