/*
 * Click listener for one shortcut row in HomePageFragment. It keeps the fragment and the shortcut
 * it was created for, and on click asks the fragment's HomeController to open that shortcut.
 */
package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

final class ShortcutClickListener implements View.OnClickListener
{
    private final HomePageFragment fragment;
    private final HomePageShortcut shortcut;

    private ShortcutClickListener(final HomePageFragment fragment, final HomePageShortcut shortcut)
    {
        this.fragment = fragment;
        this.shortcut = shortcut;
    }

    public static View.OnClickListener create(final HomePageFragment fragment, final HomePageShortcut shortcut)
    {
        return new ShortcutClickListener(fragment, shortcut);
    }

    @Override
    public final void onClick(final View v)
    {
        // The controller is read from the fragment at click time, so the listener always uses the
        // fragment's current homeController.
        fragment.homeController.openShortcut(shortcut);
    }
}
