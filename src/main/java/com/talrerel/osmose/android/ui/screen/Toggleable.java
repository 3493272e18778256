/*
 * Declares enabling and disabling, either directly or from a boolean.
 */
package com.talrerel.osmose.android.ui.screen;

public interface Toggleable {
    void enable();

    void setEnabled(boolean enabled);

    void disable();
}
