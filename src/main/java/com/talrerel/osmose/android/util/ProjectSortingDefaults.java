package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.model.enums.project.ProjectSorting;

/**
 * The project list's sorting before the user picks one.
 */
public final class ProjectSortingDefaults {

	/** Oldest first, the first sorting of the list's choices. */
	public static final ProjectSorting DEFAULT_SORTING = ProjectSorting.DATE;

	private ProjectSortingDefaults() {
	}
}
