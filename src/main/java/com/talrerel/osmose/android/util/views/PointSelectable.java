package com.talrerel.osmose.android.util.views;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

/**
 * Shows points of interest of a photo, one of which can be selected.
 */
public interface PointSelectable {

	void setSelectedPoint(Optional<PhotoPointOfInformation> point);
}
