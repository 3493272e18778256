package com.talrerel.osmose.core.model.objects.server.upload;

import java.util.Map;

/**
 * A payload that can flatten itself into a map for upload.
 */
public interface SendableList {

	/**
	 * @return this object as a map of simple values, ready to be sent to the server
	 */
	Map<String, Object> toSimpleMap();

}
