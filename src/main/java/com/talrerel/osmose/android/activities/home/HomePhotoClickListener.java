/*
 * Click listener for the header photo of HomePageFragment. A click asks the fragment's current
 * HomeController to open a shortcut, passing null as the shortcut.
 */
package com.talrerel.osmose.android.activities.home;

import android.view.View;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

final class HomePhotoClickListener implements View.OnClickListener
{
    private final HomePageFragment fragment;

    private HomePhotoClickListener(final HomePageFragment fragment)
    {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final HomePageFragment fragment)
    {
        return new HomePhotoClickListener(fragment);
    }

    @Override
    public final void onClick(final View v)
    {
        // homeController is read when the click happens, not when the listener is created.
        fragment.homeController.openShortcut((HomePageShortcut) null);
    }
}
