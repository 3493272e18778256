package com.talrerel.osmose.android.bridge;

/**
 * A runnable that refreshes the current selection.
 */
final class CatalogRefreshTask implements Runnable {
    /**
     * Kept as a strong reference until the task itself is dropped.
     */
    private final AndroidController controller;

    /**
     * @param controller {@link AndroidController} with which to refresh the selection.
     */
    private CatalogRefreshTask(AndroidController controller) {
        this.controller = controller;
    }

    /**
     * @param controller {@link AndroidController} with which to refresh the selection.
     * @return the {@link Runnable} implementing the task.
     */
    public static Runnable create(AndroidController controller) {
        return new CatalogRefreshTask(controller);
    }

    @Override
    public void run() {
        // Runs on whatever thread executes this runnable; any scheduling is left to the caller.
        AndroidController.showWriteFileReportPermissionGranted(controller);
    }
}
