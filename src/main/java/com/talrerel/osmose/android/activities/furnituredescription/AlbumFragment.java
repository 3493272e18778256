/*
 * Shows the photo album of the furniture held by the description presenter in a swipeable pager,
 * and keeps it current by listening to that presenter. onAttach looks up the controller and
 * presenter and registers the fragment, onCreateView builds the pager and fills it from the
 * presenter's data, onPhotosChanged refills it, and onDetach undoes the registration. A tap on the
 * page or on any photo goes back to the presenter as an album click.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.PhotoPagerAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.mvp.catalog.description.AlbumListener;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.core.util.PhotoStyle;

/**
 * Détail de l'album photos du meuble en cours dans la description de meuble.
 */
public final class AlbumFragment extends BaseCatalogFragment implements AlbumListener {

    private ICatalogController controller;
    /**
     * Package-visible so AlbumClickListener can reach the presenter; it is null after onDetach.
     */
    DescriptionPresenter presenter;

    private PhotoPagerAdapter albumAdapter;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        controller = (ICatalogController) host.getController(screenType);
        presenter = controller.getDescriptionPresenter();
        presenter.addListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        @SuppressWarnings("ConstantConditions") final View view = inflater.inflate(R.layout.fragment_description_album_full, container, false);
        view.setOnClickListener(AlbumClickListener.create(this));

        final ViewPager pager = (ViewPager) view.findViewById(R.id.fragment_description_album_full_pager);
        albumAdapter = new PhotoPagerAdapter();
        albumAdapter.setScaleType(PhotoStyle.FIT_CENTER);
        albumAdapter.setBitmapConfig(Bitmap.Config.ARGB_8888);
        albumAdapter.hideSelection();
        // With no furniture in the presenter data the pager starts empty until onPhotosChanged
        // refills it.
        if (presenter.getData().hasFurniture()) {
            albumAdapter.addPhotos(presenter.getData().item.furniture().albumPhotos());
        }
        final AlbumFragment target = this;
        albumAdapter.addListener((url, position) -> target.presenter.onAlbumClicked());

        pager.setAdapter(albumAdapter);
        // The arguments must be set, because the start page comes from them; zero, the default, is
        // already the pager's first page, so no move is needed then.
        final int initialPosition = getArguments().getInt("INITIAL_POSITION_KEY", 0);
        if (initialPosition != 0) {
            pager.setCurrentItem(initialPosition);
        }

        return view;
    }

    @Override
    public final void onDetach() {
        controller.unregister(this);
        controller = null;
        presenter.removeListener(this);
        presenter = null;
        super.onDetach();
    }

    @Override
    public final void onPhotosChanged() {
        // albumAdapter stays null until onCreateView has run, so an earlier notification is
        // ignored; the adapter is emptied first so that no photo is listed twice.
        if (presenter.getData().hasFurniture() && albumAdapter != null) {
            albumAdapter.clearPhotos();
            albumAdapter.addPhotos(presenter.getData().item.furniture().albumPhotos());
        }
    }
}
