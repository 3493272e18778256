/*
 * Exposes shared display integers as interface constants, each copied from a visualization-engine
 * constant, so they are implicitly public static final.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.visualization.gdxengine.camera.CameraController2;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

public interface DisplayConstants {
	int primaryColorResource = FilterRegistry.PRIMARY_COLOR;
	int secondaryColorResource = CameraController2.Mode.PAN;
	int defaultCameraSensibility = CameraController2.Mode.PAN;
}
