package com.talrerel.osmose.core.app.callback;

import com.talrerel.osmose.core.app.error.ErrorReport;

/**
 * Receives the built error reports of the core, to log them and tell the user.
 */
public interface ProjectCallback {

    void forwardToActivity(ErrorReport.ErrorType errorType);
}
