/*
 * Declares reset and refresh hooks on their own, apart from Refreshable.
 */
package com.talrerel.osmose.android.ui.screen;

public interface Resettable {
    void reset();

    void refresh();
}
