/*
 * Rx Consumer that unboxes each emitted value as a boolean and passes it to the owner's
 * updateExposureAvailable, with false as the second argument.
 */
package com.talrerel.osmose.core.app.toolbox;

import io.reactivex.functions.Consumer;

final class ExposureFlagOnConsumer implements Consumer {
	private final ToolboxController owner;

	ExposureFlagOnConsumer(
			final ToolboxController owner
	) {
		this.owner = owner;
	}

	@Override
	public final void accept(
			final Object exposureFlagAvailable
	) {
		owner.updateExposureAvailable( ((boolean) exposureFlagAvailable), false );
	}
}
