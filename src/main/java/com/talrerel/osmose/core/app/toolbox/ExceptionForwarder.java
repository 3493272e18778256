package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

/**
 * Forwards engine errors to {@link CaptureControlImpl}.
 */
final class ExceptionForwarder implements EngineCommands.ErrorCallback {

    /**
     * {@link #instance()}.
     */
    private static final ExceptionForwarder INSTANCE =
        new ExceptionForwarder();

    /**
     * Only allow singleton access.
     */
    private ExceptionForwarder() {}

    /**
     * @return The shared {@link ExceptionForwarder} instance.
     */
    public static EngineCommands.ErrorCallback instance() {
        return INSTANCE;
    }

    @Override
    public final void onError(final Exception exception) {
        // This singleton keeps no state, so one instance serves every engine error source.
        CaptureControlImpl.reportEngineError(exception);
    }
}
