/*
 * Reduces a parsed project list to its only project, for use after ProjectParser in a mapping
 * chain. Any other count throws InvalidProjectException.
 */
package com.talrerel.osmose.core.configurator2;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.storage.errors.InvalidProjectException;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Extracts a single project from a valid list.
 */
public final class SingleProjectExtractor implements Function<List<Project>, Project> {
    /**
     * Singleton.
     */
    private static final SingleProjectExtractor INSTANCE = new SingleProjectExtractor();

    /**
     * Singleton.
     */
    private SingleProjectExtractor() {
    }

    /**
     * Provides an instance to use.
     */
    public static Function<List<Project>, Project> getInstance() {
        return INSTANCE;
    }

    @Override
    public Project apply(final List<Project> projects) {
        // Both an empty list and several projects fail. For example, a list of two gives
        // "Extracted 2 projects from json file !".
        if (projects.size() != 1)
            throw new InvalidProjectException("Extracted " + projects.size() + " projects from json file !");
        return projects.get(0);
    }
}
