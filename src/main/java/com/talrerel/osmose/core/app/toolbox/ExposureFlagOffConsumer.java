package com.talrerel.osmose.core.app.toolbox;

import io.b.d.f;

final class ExposureFlagOffConsumer implements f {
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
		// Unboxes the flag, so a null value throws NullPointerException.
		owner.updateExposureHidden( ((boolean) exposureFlagHidden), false );
	}
}
