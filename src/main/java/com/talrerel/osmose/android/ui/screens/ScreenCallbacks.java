package com.talrerel.osmose.android.ui.screens;

/**
 * A screen that takes the back press of its activity: true when it used it.
 */
public interface ScreenCallbacks {
    boolean handleBackPress();
}
