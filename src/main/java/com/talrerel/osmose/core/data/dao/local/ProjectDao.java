/*
 * Declares the project reads and writes. Projects or their ids can be listed with or without
 * hidden ones, and the configs of a set of projects can be read. A project can be inserted with a
 * visibility flag, updated or deleted, and config ids can be added to or removed from one project
 * by its id.
 */
package com.talrerel.osmose.core.data.dao.local;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;

import java.util.List;
import java.util.Set;

/**
 * The queries of ProjectTable.
 */
public interface ProjectDao {

    /**
     * The optional search is typed by SearchField, the enum declared at the end of this interface.
     */
    QueryResult queryProjects(boolean showHidden, Optional<Long> projectId,
                              Optional<SearchValueByType<SearchField>> search);

    QueryResult queryProjectConfigs(Set<Long> projectIds);

    QueryResult queryProjectIds(boolean showHidden);

    long insertProject(Project project, boolean isVisible);

    void updateProject(Project project);

    void insertProjectConfigs(long id, List<Long> toBeAdded);

    void deleteProjectConfigs(long id, List<Long> toBeDeletedIds);

    long deleteProject(long id);

    /** The fields a project search can fill. */
    enum SearchField {
        NAME, USER_LOGIN, CUSTOMER, CUSTOM_TAGS, PRICE_MIN, PRICE_MAX
    }
}
