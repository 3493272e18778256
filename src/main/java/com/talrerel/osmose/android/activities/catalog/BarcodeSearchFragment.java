/*
 * Scans barcodes from the camera and looks up each code read as a furniture reference.
 * onCreateView registers this fragment as the callback of the preview surface. surfaceCreated
 * stores the holder and starts the camera, which needs both the surface and the camera permission;
 * the permission request gets startCamera back as its retry callback. Detected codes arrive on the
 * detector's thread and are moved to the UI thread, where applySearch runs the lookup on an io
 * thread and opens the first match. surfaceDestroyed only stops the camera, while onDestroyView
 * releases both camera and detector so the next view builds new ones.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.SearchDialogView;
import com.talrerel.osmose.android.util.PermissionUtils;
import com.talrerel.osmose.android.util.camera.BarcodeTrackerFactory;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;

/**
 * The barcode search (ScreenType.BARCODES): the camera preview feeds the barcode detector; a code
 * read searches the catalog for the furniture of that reference (exact match) and opens its
 * datasheet.
 */
public final class BarcodeSearchFragment extends BaseCatalogFragment implements SearchDialogView, SurfaceHolder.Callback {

    /**
     * Holds the last code read as the query. It stays absent until a code is detected, so
     * applySearch does nothing before then.
     */
    private final SearchInput input = new SearchInput();
    /**
     * Built lazily together with camera in startCamera and released with it in onDestroyView, so
     * the two are either both null or both set.
     */
    private BarcodeDetector detector;
    private CameraSource camera;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, and startCamera returns early
     * while it is null.
     */
    private SurfaceHolder surface;
    private TextView message;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_barcodes, container, false);
        message = view.findViewById(R.id.fragment_barcodes_message);
        ((SurfaceView) view.findViewById(R.id.fragment_barcodes_preview)).getHolder().addCallback(this);
        return view;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        surface = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Cleared so that a later startCamera call, such as the permission callback, does not
        // start the camera on a destroyed surface.
        surface = null;
        if (camera != null) {
            camera.stop();
        }
    }

    /**
     * Once the preview is shown and the camera permission held (asked for on first use), the camera
     * feeds the detector, whose trackers hand each code read to this screen.
     */
    private void startCamera() {
        // When requestCameraPermission returns false, this call stops here. startCamera is handed
        // over as the callback, to be run again by the permission flow.
        if (surface == null || getActivity() == null || !PermissionUtils.requestCameraPermission(getActivity(), this::startCamera)) {
            return;
        }
        // Built only on the first start after view creation. Later starts, such as after the
        // surface is recreated, reuse the same detector and camera.
        if (detector == null) {
            final BarcodeTrackerFactory trackers = new BarcodeTrackerFactory();
            trackers.listener = this;
            detector = new BarcodeDetector.Builder(getContext()).build();
            detector.setProcessor(new MultiProcessor.Builder<>(trackers).build());
            camera = new CameraSource.Builder(getContext(), detector).setAutoFocusEnabled(true).build();
        }
        // The detector's native part comes with the device's Play services; without it nothing is read.
        if (!detector.isOperational()) {
            message.setText(R.string.barcodes_unavailable);
            return;
        }
        try {
            camera.start(surface);
        } catch (final IOException | SecurityException e) {
            host.showError(ErrorReport.from(e).error);
        }
    }

    /** A code read by the detector (on its own thread) is searched on the UI thread. */
    @Override
    public void onBarcodeDetected(final String barcode) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                input.query = Optional.of(barcode);
                applySearch();
            });
        }
    }

    /** Searches the furniture whose reference is the query; the first found opens its datasheet. */
    @Override
    public void applySearch() {
        if (!input.query.isPresent()) {
            return;
        }
        final FurnitureLoader loader = CacheContext.getInstance().furnitureLoader();
        // firstElement keeps only the first furniture emitted for the reference. A lookup that
        // finds nothing completes empty, which shows the empty-search message instead of opening a
        // datasheet.
        subscriptions.track("SEARCH", Flowable.<Furniture>create(emitter -> FurnitureLoader.emitByReferences(loader,
                Collections.singletonList(input.query.get()), emitter), BackpressureStrategy.BUFFER)
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(furniture -> CatalogActivity.start(getActivity(), furniture, Optional.absent()),
                error -> host.showError(ErrorReport.from(error).error),
                () -> message.setText(R.string.catalog_search_empty)));
    }

    @Override
    public void onDestroyView() {
        // A non-null camera implies a non-null detector, since startCamera always builds the two
        // together.
        if (camera != null) {
            camera.release();
            detector.release();
            camera = null;
            detector = null;
        }
        super.onDestroyView();
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
    }

    @Override
    public void attachActivity(final BaseActivity activity) {
    }

    @Override
    public void saveState(final Bundle outState) {
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }
}
