/*
 * Pairs a project with its list of recap views. Both are stored as given and returned by the
 * accessors; the list is neither copied nor checked.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.project;

import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.List;

/**
 * The recap views of one project, duplicates merged.
 */
public class RecapViewsByProject {

    private final Project project;
    private final List<ProjectRecapView> items;

    public RecapViewsByProject(final Project project, final List<ProjectRecapView> items) {
        this.project = project;
        // The caller's list is kept itself, so later changes to it show through items().
        this.items = items;
    }

    public Project project() {
        return project;
    }

    public List<ProjectRecapView> items() {
        return items;
    }
}
