/*
 * Callbacks for a Project being opened, renamed or deleted, each receiving the project concerned.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.runtime.Project;

public interface ProjectListener
{
	public void onProjectOpened(Project project);
	public void onProjectRenamed(Project project);
	public void onProjectDeleted(Project project);
}
