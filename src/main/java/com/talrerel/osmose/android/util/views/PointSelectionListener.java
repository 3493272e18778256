package com.talrerel.osmose.android.util.views;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

/**
 * Told which point a tap selected on a PointSelectable; absent when the tap selected none.
 */
public interface PointSelectionListener {

	void onPointSelected(Optional<PointSelectable> source, Optional<PhotoPointOfInformation> point);
}
