/*
 * Declares a single refresh hook for a screen element.
 */
package com.talrerel.osmose.android.ui.screen;

public interface Refreshable {

    void refresh();
}
