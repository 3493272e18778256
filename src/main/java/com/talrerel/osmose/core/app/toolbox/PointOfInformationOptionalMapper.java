/*
 * Single shared Rx Function that casts each input to PointOfInformation and wraps it with Guava's
 * Optional.of, so the result is always present; a null input would throw, and other types fail the
 * cast.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;

import io.reactivex.functions.Function;

final class PointOfInformationOptionalMapper implements Function {
	private static final PointOfInformationOptionalMapper INSTANCE = new PointOfInformationOptionalMapper();

	private PointOfInformationOptionalMapper() {}

	public static Function instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object maybePointOfInformation
	) {
		return Optional.of( ((PointOfInformation) maybePointOfInformation) );
	}
}
