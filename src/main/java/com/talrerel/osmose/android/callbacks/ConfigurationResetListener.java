/*
 * Two reset callbacks: one receives the reset Configuration, the other takes no argument.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

public interface ConfigurationResetListener
{
	void onConfigurationReset(Configuration config);
  void onReset();

}
