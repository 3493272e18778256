/*
 * Stateless singleton RxJava consumer that shows any received throwable to the user through the
 * settings' error display, wrapped by ErrorReport.
 */
package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;

import io.reactivex.functions.Consumer;

public final class ScriptErrorHandler implements Consumer {
    private static final ScriptErrorHandler INSTANCE = new ScriptErrorHandler();

    private ScriptErrorHandler() {
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the given error.
     *
     * @param scriptError the input which is throwable
     */
    public final void accept(final Object scriptError) {
        // Only displays the message. Unlike ScriptController.handleError, it does not clear
        // currentScript.
        ApplicationController.getSettings()
                .showError(ErrorReport.wrap((Throwable) scriptError).message);
    }
}
