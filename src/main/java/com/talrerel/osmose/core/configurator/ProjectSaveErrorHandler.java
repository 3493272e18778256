/*
 * Stateless singleton consumer that reports a failed project save. It wraps the throwable in an
 * ErrorReport and hands the report's message to the settings' error display.
 */
package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;

import io.reactivex.functions.Consumer;

public final class ProjectSaveErrorHandler implements Consumer {
    private static final ProjectSaveErrorHandler INSTANCE = new ProjectSaveErrorHandler();

    private ProjectSaveErrorHandler() {
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }

    /**
     * A non-Throwable argument fails the cast with ClassCastException.
     */
    public final void accept(Object aThrowable) {
        ApplicationController.getSettings()
            .showError(ErrorReport.wrap((Throwable)aThrowable).message);
    }
}
