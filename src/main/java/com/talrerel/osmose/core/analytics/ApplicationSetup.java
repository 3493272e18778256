package com.talrerel.osmose.core.analytics;

import com.talrerel.osmose.core.cache.CachePlugin;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.ModelApp;

/**
 * What the platform hands to ApplicationController.initialize, called in this order: prepare,
 * settings, modelEnvironment and modelOptions, cachePlugin, tracker, finish.
 */
public interface ApplicationSetup {
	void prepare();

	ApplicationConfig settings();

	ModelApp modelEnvironment();

	FileApp modelOptions();

	CachePlugin cachePlugin();

	AnalyticsTracker tracker();

	void finish();
}
