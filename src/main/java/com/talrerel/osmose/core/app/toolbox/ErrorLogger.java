package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;

/**
 * Reports throwables through the application error system.
 */
final class ErrorLogger implements io.reactivex.functions.Consumer {

    /**
     * {@link #instance()}.
     */
    private static final ErrorLogger INSTANCE = new ErrorLogger();

    /**
     * Only allow singleton access.
     */
    private ErrorLogger() {
    }

    /**
     * @return The shared {@link ErrorLogger} instance.
     */
    public static io.reactivex.functions.Consumer instance() {
        return INSTANCE;
    }

    @Override
    public final void accept(final Object throwable) {
        // An argument that is not a Throwable fails the cast with ClassCastException before
        // anything is reported.
        ApplicationController.getSettings()
            .reportError(ErrorReport.from((Throwable) throwable).report);
    }
}
