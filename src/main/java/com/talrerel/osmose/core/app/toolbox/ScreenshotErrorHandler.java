/*
 * Passes each engine error it receives to ToolboxController.handleError, which sends an error
 * report; one shared instance serves as the error callback for applyTransparency.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

final class ScreenshotErrorHandler implements EngineCommands.ErrorCallback {
    private static final ScreenshotErrorHandler INSTANCE =
            new ScreenshotErrorHandler();

    //  singleton class.
    private ScreenshotErrorHandler() {}

    public static EngineCommands.ErrorCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public void onError(final Exception exception) {
        ToolboxController.handleError(exception);
    }
}
