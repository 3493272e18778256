/*
 * Lifecycle-bound contract that receives AR tracking state and capture permission, and writes its
 * own state into a shared enum-keyed map.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.lifecycle.Lifecycle;

import java.io.Serializable;
import java.util.Map;

public interface CaptureStateStore extends Lifecycle {
	void setArState(ArState feedState);

	void setCaptureAllowed(boolean allowed);

	void storeState(Map< Enum, Serializable > pendingState);
}
