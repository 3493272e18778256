package com.talrerel.osmose.core.model.objects.server.upload;

/**
 * One element of an upload, listed under its attribute name.
 */
public interface Sendable extends SendableList {

	/**
	 * @return the name of the list this element goes into
	 */
	String attributeName();
}
