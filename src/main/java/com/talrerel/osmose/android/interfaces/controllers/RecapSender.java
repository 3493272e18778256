package com.talrerel.osmose.android.interfaces.controllers;

import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/** Sends what a recap screen shows; told which recap screen it sends for. */
public interface RecapSender {
    void setScreenContext(ScreenFragment.ScreenType screenType);
}
