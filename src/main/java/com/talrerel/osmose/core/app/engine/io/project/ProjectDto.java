package com.talrerel.osmose.core.app.engine.io.project;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * The project a JSON export writes.
 */
public final class ProjectDto {

    public final Project data;

    public ProjectDto(final Project data) {
        this.data = data;
    }
}
