package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

/**
 * Provides modification of the target capture.
 */
public interface CaptureProcessor {
	/**
	 * Modify the target capture.
	 */
	void process();

	void reset();

	/**
	 * Revert only marks the original photo for use; save is what applies the pending result.
	 */
	void revertToOriginal();

	void save();

	void setCapture( BaseCapture capture );
}
