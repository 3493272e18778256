/*
 * Joins the libGDX fragment application callbacks with the screen contract, and adds handling of
 * an incoming Intent.
 */
package com.talrerel.osmose.android.ui.screen;

import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

public interface FragmentHost extends AndroidFragmentApplication.Callbacks, ScreenFragment {
    void handleIntent(Intent data);
}
