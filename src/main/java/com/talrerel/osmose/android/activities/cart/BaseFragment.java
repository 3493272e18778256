package com.talrerel.osmose.android.activities.cart;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/**
 * Base of the screen controllers an activity hosts by screen type (BaseActivity.addController):
 * they live as long as the activity, get its lifecycle calls, and show their dialogs through its
 * fragment manager under tags scoped by their screen type.
 */
public abstract class BaseFragment implements ScreenFragment {
    public final ScreenType screenType;
    /** The hosting activity, once attached. */
    public BaseActivity activity;
    public boolean attached;
    /** Set by setDisplayMode, once the screen knows where it is shown. */
    public boolean initialized;
    public BaseCatalogFragment.DisplayMode displayMode;

    protected BaseFragment(final ScreenType screenType) {
        this.screenType = screenType;
    }

    @Override
    public void attachActivity(final BaseActivity baseActivity) {
        activity = baseActivity;
    }

    public void setDisplayMode(final BaseCatalogFragment.DisplayMode displayMode) {
        this.displayMode = displayMode;
        initialized = true;
    }

    /** The fragment manager tag of one of this screen's dialogs. */
    public final String makeTag(final String name) {
        return screenType.name() + "-" + name;
    }

    public final String getString(final int resId) {
        return activity.getString(resId);
    }

    public final String[] getStringArray(final int resId) {
        return activity.getResources().getStringArray(resId);
    }

    /** Gives the dialogs the fragment manager re-created their listeners again. */
    public void rebindDialogs() {
    }

    /** The screen is shown again (the activity resumed). */
    public void onVisible() {
    }

    /** Drops what the screen runs and shows; the activity is destroyed. */
    public void dispose() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        rebindDialogs();
    }

    @Override
    public void saveState(final Bundle outState) {
    }

    @Override
    public void onResume() {
        onVisible();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        dispose();
        attached = false;
    }

    /** These screens take no back press: it goes on to the activity's other controllers. */
    @Override
    public boolean handleBackPress() {
        return false;
    }
}
