/*
 * Callback that receives the Configuration whenever one is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

public interface ConfigurationListener
{
	void onConfigurationSelected(Configuration config);
}
