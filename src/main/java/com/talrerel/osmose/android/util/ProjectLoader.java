package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.ProjectParser;
import com.talrerel.osmose.core.configurator2.SingleProjectExtractor;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.app.callback.ProjectCallback;
import com.talrerel.osmose.core.e.json.JsonParser;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import io.reactivex.functions.Consumer;

import java.io.File;

public final class ProjectLoader {
	
	/**
	 * Reads the project stored at the single given path and reports it to the listener.
	 */
	public static void readProjectFile(final SubscriptionRegistry registry, final ProjectCallback listener, final String[] paths) {
		// Only a single path is read; with any other count nothing happens and the listener is
		// never called.
		if (paths.length == 1) {
			final File file = new File(paths[0]);
			final Consumer onProject = (Consumer<Project>) project -> ConfiguratorLauncher.loadProjectAsNew(registry, listener, project);
			final Consumer onError = (Consumer<Throwable>) error -> ConfiguratorLauncher.reportProjectError(listener, error);
			// The subscription is registered under the "PROJECT_READING" key. The text is read as a
			// JSON tree, its projects are read against the catalog, and exactly one must be found;
			// ConfiguratorLauncher loads it as a new project or reports the error to the listener.
			registry.track("PROJECT_READING",
					io.reactivex.Single.just(file).map(given -> ConfiguratorHelper.readFile(file, (File) given))
							.map(JsonParser::parse).map(ProjectParser.getInstance()).map(SingleProjectExtractor.getInstance())
							.subscribe(onProject, onError));
		}
	}
}
