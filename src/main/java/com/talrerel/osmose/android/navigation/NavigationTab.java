/*
 * Wraps the application tab a screen belongs to, and declares a serializable factory for building
 * a tab's fragment.
 */
package com.talrerel.osmose.android.navigation;

import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Represent an Application's tab.
 */
public final class NavigationTab implements Serializable {
    public final Tab tab;
    public final Tab secondaryTab;

    public NavigationTab(Tab tab) {
        this.tab = tab;
        // The only constructor leaves the secondary tab null.
        this.secondaryTab = null;
    }

    public interface TabFragmentFactory extends Serializable {
        Fragment createFragment();
    }

    /**
     * Available tabs.
     */
    public enum Tab {
        BOOKMARKS, CATALOG, PROJECTS, SEARCH
    }
}
