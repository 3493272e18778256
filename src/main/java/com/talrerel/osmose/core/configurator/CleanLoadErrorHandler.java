/*
 * Shows a failed clean load to the user. ScriptController passes this singleton RxJava consumer as
 * the error callback when it loads the next furniture's configurations.
 */
package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;

import io.reactivex.functions.Consumer;

public final class CleanLoadErrorHandler implements Consumer {
    private static final CleanLoadErrorHandler INSTANCE = new CleanLoadErrorHandler();

    private CleanLoadErrorHandler() {
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }

    /**
     * The argument is cast to Throwable, so passing any other object throws ClassCastException.
     */
    public final void accept(Object aThrowable) {
        ApplicationController.getSettings()
            .showError(ErrorReport.wrap((Throwable)aThrowable).message);
    }
}
