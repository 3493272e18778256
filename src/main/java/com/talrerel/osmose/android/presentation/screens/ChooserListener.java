package com.talrerel.osmose.android.presentation.screens;

/**
 * A chooser screen told to show its search buttons again from its presenter's state.
 */
public interface ChooserListener {
    void updateSearchButtons(Object item);
}
