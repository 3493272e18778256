/*
 * Single shared engine error callback that passes every error to ProjectPresenter.onEngineErrorC;
 * the private constructor leaves INSTANCE, returned by instance(), as its only object.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

final class CaptureErrorHandlerC implements EngineCommands.ErrorCallback {
	private static final CaptureErrorHandlerC INSTANCE = new CaptureErrorHandlerC();

	private CaptureErrorHandlerC() {}

	public static EngineCommands.ErrorCallback instance() {
		return INSTANCE;
	}

	@Override
	public final void onError(
			final Exception engineErrorC
	) {
		ProjectPresenter.onEngineErrorC( engineErrorC );
	}
}
