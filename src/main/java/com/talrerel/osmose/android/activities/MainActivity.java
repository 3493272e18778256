package com.talrerel.osmose.android.activities;

import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/**
 * Activity of the main screens (home, catalog, configurator): the catalog controller attaches to
 * it, finds its screens by type and stops opening screens while it is stopped.
 */
public abstract class MainActivity extends BaseActivity {

    private boolean stopped = true;

    public final boolean isStopped() {
        return stopped;
    }

    /** The fragment shown for a screen type, tagged with the type's name; null when not shown. */
    public final Fragment getFragment(final ScreenFragment.ScreenType type) {
        return getSupportFragmentManager().findFragmentByTag(type.name());
    }

    /** Shows a fragment for a screen type in the activity's container. */
    protected final void showFragment(final ScreenFragment.ScreenType type, final Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
            .replace(getContainerView().getId(), fragment, type.name())
            .commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }
}
