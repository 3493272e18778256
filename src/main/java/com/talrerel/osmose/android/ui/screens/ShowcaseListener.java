package com.talrerel.osmose.android.ui.screens;

/**
 * A screen that shows the help showcase of a topic: true when it showed it.
 */
public interface ShowcaseListener {
    boolean onShowcaseRequested(Object topic);
}
