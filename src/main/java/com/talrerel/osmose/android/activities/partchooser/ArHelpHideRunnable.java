package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/** Hides the AR help and its loading image once the AR mode is loaded. */
public final class ArHelpHideRunnable implements Runnable {
    private final View view;
    private final View loadingImage;

    private ArHelpHideRunnable(final View view, final View loadingImage) {
        this.view = view;
        this.loadingImage = loadingImage;
    }

    public static Runnable create(final View view, final View loadingImage) {
        return new ArHelpHideRunnable(view, loadingImage);
    }

    @Override
    public void run() {
        loadingImage.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
    }
}
