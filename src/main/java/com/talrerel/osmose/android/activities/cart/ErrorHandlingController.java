/*
 * A static helper that is never instantiated: handleError turns a throwable into an ErrorReport
 * and passes its report text to the application settings' reportError.
 */
package com.talrerel.osmose.android.activities.cart;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;

/** Reports the errors of the screens' background work. */
final class ErrorHandlingController {
    private ErrorHandlingController() {
    }

    static void handleError(final Throwable error) {
        ApplicationController.getSettings().reportError(ErrorReport.of(error).report);
    }
}
