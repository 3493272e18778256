/*
 * Declares a presenter that follows resume and pause and exposes its Screen.
 */
package com.talrerel.osmose.android.ui.view.presenter;

import com.talrerel.osmose.android.ui.screen.Screen;

public interface ScreenPresenter {

    void onResume();

    void onPause();

    Screen getScreen();
}
