/*
 * Single shared engine error callback that passes every error to ProjectPresenter.onEngineErrorA;
 * the private constructor leaves INSTANCE, returned by instance(), as its only object.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

final class CaptureErrorHandlerA implements EngineCommands.ErrorCallback {
	private static final CaptureErrorHandlerA INSTANCE = new CaptureErrorHandlerA();

	private CaptureErrorHandlerA() {}

	public static EngineCommands.ErrorCallback instance() {
		return INSTANCE;
	}

	@Override
	public final void onError(
			final Exception engineErrorA
	) {
		ProjectPresenter.onEngineErrorA( engineErrorA );
	}
}
