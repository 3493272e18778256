/*
 * Forwards a tap on the album view to the description presenter of the fragment it was built for,
 * and reads the presenter field at the moment of the click rather than at creation.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.view.View;

/**
 * Transmet le clic sur l'album au presenter.
 */
final class AlbumClickListener implements View.OnClickListener {

    private final AlbumFragment fragment;

    private AlbumClickListener(final AlbumFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final AlbumFragment fragment) {
        return new AlbumClickListener(fragment);
    }

    @Override
    public final void onClick(final View view) {
        fragment.presenter.onAlbumClicked();
    }
}
