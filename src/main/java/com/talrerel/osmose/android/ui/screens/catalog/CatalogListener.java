package com.talrerel.osmose.android.ui.screens.catalog;

/**
 * The catalog screen, told by its controller when the shown navigation state changes.
 */
public interface CatalogListener {
    /** The state (a NavigationState) is shown, its content padded by the given height. */
    void onDisplayChanged(Object state, int padding);

    /** The navigation buttons follow the state (a NavigationState). */
    void onNavigationChanged(Object state);

    void showSearch();

    void updateTitle();

    /** Whether the screen reloads its navigation stack when shown again. */
    boolean shouldReload();
}
