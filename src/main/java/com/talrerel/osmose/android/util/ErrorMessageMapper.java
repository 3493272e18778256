/*
 * Sorts a throwable into an error report type. The throwable is wrapped with ErrorReport.from,
 * then authentication, forbidden, bad-version and connection failures are marked as known errors.
 * Each of these except bad version gets a localized message. A throwable that matches none of them
 * keeps the report's own classification but gets the retry message. Only the resulting type is
 * returned.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.api.auth.AuthException;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.exceptions.ForbiddenAccessException;
import com.talrerel.osmose.android.exceptions.OsmoseException;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;

import java.net.UnknownHostException;

public final class ErrorMessageMapper {
	public static ErrorReport.ErrorType toErrorMessage(final Throwable e, final Context context) {
		
		final ErrorReport report = ErrorReport.from(e);
		
		final ErrorReport errorReport;
		// Authentication
		if (e instanceof AuthException) {
			errorReport = report.asKnownError()
					.withMessage(context.getString(R.string.error_bad_login));
		}
		// Forbidden
		else if (e instanceof ForbiddenAccessException) {
			errorReport = report.asKnownError()
					.withMessage(context.getString(R.string.error_forbidden_access));
		}
		// Invalid version
		else if (e instanceof BadVersionException) {
			// No message is set for a bad version, only the known-error mark.
			errorReport = report.asKnownError();
		}
		// Connection
		else if (e instanceof OsmoseException || e instanceof UnknownHostException) {
			// An UnknownHostException is grouped with OsmoseException as a connection failure and
			// shares its retry message.
			errorReport = report.asKnownError()
					.withMessage(context.getString(R.string.error_cache_please_retry));
		}
		
		// Generic error
		else {
			errorReport = report
					.withMessage(context.getString(R.string.error_cache_please_retry));
		}
		
		return errorReport.type;
	}
}
