/*
 * Rx Consumer that unboxes each emitted value as a boolean and passes it to the owner's
 * updateExposureHidden, with false as the second argument.
 */
package com.talrerel.osmose.core.app.toolbox;

import io.reactivex.functions.Consumer;

final class ExposureFlagOffConsumer implements Consumer {
	private final ToolboxController owner;

	ExposureFlagOffConsumer(
			final ToolboxController owner
	) {
		this.owner = owner;
	}

	@Override
	public final void accept(
			final Object exposureFlagHidden
	) {
		owner.updateExposureHidden( ((boolean) exposureFlagHidden), false );
	}
}
