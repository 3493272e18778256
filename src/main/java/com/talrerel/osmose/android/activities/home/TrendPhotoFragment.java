/*
 * Shows a Trend's photo in an InteractiveImageView, with the trend's points of information as
 * markers. newInstance stores the Trend in the arguments, and onCreate reads it back into a
 * PointAdapter keyed by point id. onCreateView inflates the photo view, sets the photo, adapter
 * and marker drawables, and registers the controller both as a listener and as the attached photo
 * view. onDestroyView detaches the view again. Attach and detach use the same HOME controller
 * lookup as HomePageFragment.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.HomeController;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.InteractiveImageView;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.model.objects.server.Trend;

public final class TrendPhotoFragment extends BaseCatalogFragment
{
    /**
     * Built in onCreate and reused by every view that onCreateView creates.
     */
    private InteractiveImageView.PointAdapter pointAdapter;

    private Trend trend;
    private InteractiveImageView photoView;
    private HomeController homeController;

    public static TrendPhotoFragment newInstance(final Trend trend)
    {
        final TrendPhotoFragment fragment = new TrendPhotoFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("INTERACTIVE_PHOTO_KEY", trend);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context)
    {
        super.onAttach(context);
        homeController = (HomeController) host.getController(ScreenFragment.ScreenType.HOME);
        if (homeController == null)
        {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
        }
        homeController.onHomePageAttached();
    }

    @Override
    public final void onDetach()
    {
        homeController = null;
        super.onDetach();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pointAdapter = new InteractiveImageView.PointAdapter();
        if (getArguments() != null)
        {
            trend = (Trend) getArguments().getSerializable("INTERACTIVE_PHOTO_KEY");
            // Each point is stored under its id. notifyChanged then runs once, after all points
            // are added.
            for (final PhotoPointOfInformation information : trend.getPois())
                pointAdapter.points.put(information.getId(), information);
            pointAdapter.notifyChanged();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        photoView = (InteractiveImageView) inflater.inflate(R.layout.fragment_interactivephoto, container, false);
        // The photo URL is set only when a trend was passed in.
        if (trend != null) photoView.setPhoto(trend.photo().get().url());
        photoView.setAdapter(pointAdapter);
        // The controller is registered as a listener for events from this photo view.
        photoView.listeners.add(homeController);
        final Context context = getContext();
        // All three marker states load the same drawable resource, each as a separate instance.
        final Drawable normalMarker = ResourceUtils.getDrawable(context, R.drawable.ic_action_add);
        final Drawable selectedMarker = ResourceUtils.getDrawable(context, R.drawable.ic_action_add);
        final Drawable highlightedMarker = ResourceUtils.getDrawable(context, R.drawable.ic_action_add);
        // Marker states are 1-based int constants
        photoView.markerDrawables[InteractiveImageView.MarkerState.NORMAL - 1] = normalMarker;
        photoView.markerDrawables[InteractiveImageView.MarkerState.ACTIVATED - 1] = selectedMarker;
        photoView.markerDrawables[InteractiveImageView.MarkerState.PRESSED - 1] = highlightedMarker;
        // updatePoints runs after the adapter and all marker drawables are in place, so the
        // markers are drawn with them.
        photoView.updatePoints();
        homeController.attachPhotoView(photoView);
        return photoView;
    }

    @Override
    public final void onDestroyView()
    {
        // Matches the attachPhotoView call in onCreateView. The null check covers a controller
        // that is already cleared.
        if (homeController != null) homeController.detachPhotoView(photoView);
        super.onDestroyView();
    }
}
