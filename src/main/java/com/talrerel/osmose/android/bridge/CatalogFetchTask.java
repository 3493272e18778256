package com.talrerel.osmose.android.bridge;

/**
 * Task fetching the given name with the given controller and refresh setting.
 */
final class CatalogFetchTask implements Runnable{
    private final AndroidController controller;
    /**
     * Captured at creation, so each task always fetches the name and refresh flag it was built
     * with, whatever the caller does afterwards.
     */
    private final String name;
    private final boolean forceRefresh;

    /**
     * @param controller   The controller which will perform the fetching.
     * @param name         The name to fetch.
     * @param forceRefresh Whether to force the refresh.
     */
    private CatalogFetchTask(AndroidController controller, String name, boolean forceRefresh) {
        this.controller = controller;
        this.name = name;
        this.forceRefresh = forceRefresh;
    }

    /**
     * @param controller   The controller which will perform the fetching.
     * @param name         The name to fetch.
     * @param forceRefresh Whether to force the refresh.
     * @return The {@link CatalogFetchTask} which was instantiated.
     */
    public static Runnable create(AndroidController controller, String name, boolean forceRefresh) {
        return new CatalogFetchTask(controller, name, forceRefresh);
    }

    @Override
    public void run() {
        // Both values are passed through unchanged. No null check on the name happens here.
        AndroidController.showToast(controller, name, forceRefresh);
    }
}
