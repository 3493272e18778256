package com.talrerel.osmose.android.mvp.catalog.description;

/**
 * Shows the datasheet's album full screen, at a photo.
 */
public interface AlbumListener {
    default void onPhotosChanged() {
    }

    default void showAlbum(final int initialPosition) {
    }

    default void hideAlbum() {
    }
}
