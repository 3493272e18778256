package com.talrerel.osmose.core.analytics.events;

import com.talrerel.osmose.core.app.error.ErrorReport;

/**
 * A failure tracked for analytics: its built error record.
 */
public final class ErrorEvent {

	public final ErrorReport.ErrorType data;

	private ErrorEvent(final ErrorReport.ErrorType data) {
		this.data = data;
	}

	public static ErrorEvent fromException(final Throwable error) {
		return new ErrorEvent(ErrorReport.from(error).report);
	}
}
