/*
 * Single shared engine error callback that passes every error to ProjectPresenter.onEngineErrorB;
 * the private constructor leaves INSTANCE, returned by instance(), as its only object.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

final class CaptureErrorHandlerB implements EngineCommands.ErrorCallback {
	private static final CaptureErrorHandlerB INSTANCE = new CaptureErrorHandlerB();

	private CaptureErrorHandlerB() {}

	public static EngineCommands.ErrorCallback instance() {
		return INSTANCE;
	}

	@Override
	public final void onError(
			final Exception engineErrorB
	) {
		ProjectPresenter.onEngineErrorB( engineErrorB );
	}
}
