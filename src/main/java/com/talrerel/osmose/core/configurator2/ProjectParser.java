/*
 * Turns a JSON tree into projects. The tree is wrapped in a JsonTreeSource, a cache context is
 * opened on it, and its project reader reads the projects with absent options and false. One
 * shared instance serves as a mapping function.
 */
package com.talrerel.osmose.core.configurator2;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.configurator2.parsing.json.JsonTreeSource;
import com.talrerel.osmose.core.e.json.JsonNode;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.cache.CacheContext;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Transforms json file descriptions into a list of project, ready to be exploited.
 */
public final class ProjectParser
        implements Function<JsonNode, List<Project>> {
    /**
     * Singleton.
     */
    private static final ProjectParser INSTANCE = new ProjectParser();

    /**
     * Singleton.
     */
    private ProjectParser() {
    }

    /**
     * Provides an instance to use.
     */
    public static Function<JsonNode, List<Project>> getInstance() {
        return INSTANCE;
    }

    @Override
    public List<Project> apply(final JsonNode tree) {
        // A new cache context is opened on each call, so each tree is read independently of the
        // others.
        return CacheContext
                .open(new JsonTreeSource(tree))
                .projectReader()
                .readProjects(Optional.absent(), false, Optional.absent());
    }
}
