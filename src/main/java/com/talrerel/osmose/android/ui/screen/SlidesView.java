package com.talrerel.osmose.android.ui.screen;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.views.PointSelectable;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

/**
 * A view of the home slides, told by the home controller when the slides, the selected slide
 * (HomeSlidesFragment.SlidesMode) or the selected point of interest change.
 */
public interface SlidesView extends PointSelectable {
    void loadSlides();

    void refreshSelection(int mode);

    void onPointOfInterestChanged(Optional<PhotoPointOfInformation> point);

    void onHomeUpdated();

    /** A slides view shows the selected point of interest as a change of it. */
    @Override
    default void setSelectedPoint(final Optional<PhotoPointOfInformation> point) {
        onPointOfInterestChanged(point);
    }
}
