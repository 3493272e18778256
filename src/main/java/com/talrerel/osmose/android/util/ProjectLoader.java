package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.logic.configurator.ProjectConverter;
import com.talrerel.osmose.core.configurator2.ProjectParser;
import com.talrerel.osmose.core.logic.configurator.ProjectResolver;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.logic.reporting.LoadListener;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import io.reactivex.functions.Consumer;

import java.io.File;

public final class ProjectLoader {
	
	/**
	 * Reads the project stored at the single given path and reports it to the listener.
	 */
	public static void readProjectFile(final SubscriptionRegistry registry, final LoadListener listener, final String[] paths) {
		// Only a single path is read; with any other count nothing happens and the listener is
		// never called.
		if (paths.length == 1) {
			final File file = new File(paths[0]);
			final Consumer onProject = (Consumer<Project>) project -> ConfiguratorLauncher.onProjectRead(registry, listener, project);
			final Consumer onError = (Consumer<Throwable>) error -> ConfiguratorLauncher.onProjectReadError(listener, error);
			// The subscription is registered under the "PROJECT_READING" key.
			// ConfiguratorLauncher.onProjectRead or onProjectReadError reports the outcome to the
			// listener.
			registry.register("PROJECT_READING",
					io.reactivex.Single.just(file).map(given -> ConfiguratorHelper.readFile(file, (File) given))
							.map(ProjectParser.getInstance()).map(ProjectConverter.getInstance()).map(ProjectResolver.getInstance())
							.subscribe(onProject, onError));
		}
	}
}
