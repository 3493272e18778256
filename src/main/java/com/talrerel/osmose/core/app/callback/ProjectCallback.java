package com.talrerel.osmose.core.app.callback;

import com.talrerel.osmose.core.app.error.ErrorReport;

/**
 * Receives a built error report, to log it and tell the user.
 */
public interface ProjectCallback {

    void onError(ErrorReport.ErrorType error);
}
