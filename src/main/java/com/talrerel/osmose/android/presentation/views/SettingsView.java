package com.talrerel.osmose.android.presentation.views;

import com.talrerel.osmose.android.navigation.items.SettingItem;

import java.util.List;

/**
 * The settings screen's controller as its view sees it: the rows to show, the password prompt of
 * the store mode, and the dialogs' listeners while the view is shown.
 */
public interface SettingsView {

    /** Where the settings are shown. */
    final class DisplayModes {
        public static final int IN_ACTIVITY = 0;
        public static final int IN_PANEL = 1;

        private DisplayModes() {
        }
    }

    /** Told when rows change. */
    interface RefreshListener {
        void refreshAll();

        void refreshItem(int id);
    }

    void resetToNormal();

    void setRefreshListener(RefreshListener listener);

    void showPasswordPrompt();

    int getDisplayMode();

    List<SettingItem> getItems();

    void reattachDialogListeners();

    void detachDialogListeners();
}
