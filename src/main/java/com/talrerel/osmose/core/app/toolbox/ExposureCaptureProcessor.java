/*
 * Exposure-fix tool built on AbstractCaptureProcessor. It supplies the EXPOSURE state keys and
 * mode, runs the correction through the settings' correctExposure, switches the presenter to the
 * capture's associated mode, and sends the current file to exposure preview listeners.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.app.listeners.ExposurePreviewListener;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.io.File;

public final class ExposureCaptureProcessor extends AbstractCaptureProcessor {
	@Override
	final StateKey fileKey() {
		return StateKey.EXPOSURE_TEMP_FILE;
	}

	@Override
	final StateKey resetFlagKey() {
		return StateKey.EXPOSURE_RESET_CAPTURE;
	}

	@Override
	final StateKey captureKey() {
		return StateKey.EXPOSURE_CAPTURE;
	}

	@Override
	protected final Mode3d mode() {
		return Mode3d.EXPOSURE_FIX;
	}

	@Override
	protected final boolean applyNativeCorrection(
			final String currentPhotoPath,
			final String newPhotoPath
	) {
		return ApplicationController.getSettings().correctExposure( currentPhotoPath, newPhotoPath );
	}

	@Override
	protected final void applyMode() {
		// Does nothing without an attached owner or a capture.
		if (owner != null
			&& capture.isPresent()) {
			owner.setMode( capture.get().associated3dMode() );
		}
	}

	@Override
	protected final void notifyListeners() {
		// Listeners get nothing when no file resolves; owner is read unchecked, so it must be
		// attached.
		final File file = currentFile().orNull();
		if (file != null) {
			for (final ExposurePreviewListener listener : owner.listeners.exposureListeners) {
				listener.onPreviewFile( file );
			}
		}
	}
}
