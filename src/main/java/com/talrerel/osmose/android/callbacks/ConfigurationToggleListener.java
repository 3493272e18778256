/*
 * Callback taking a toggled Configuration together with a boolean recursive flag.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

public interface ConfigurationToggleListener
{
	public void onConfigurationToggled(Configuration config, boolean recursive);
}
