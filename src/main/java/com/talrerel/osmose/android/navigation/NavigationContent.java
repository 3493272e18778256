/*
 * Holds a navigation state as a content type plus an optional project, with value equality so that
 * two separately built states compare and hash alike. ProjectContentNavigation reads both fields
 * to choose a fragment tag and build the fragment.
 */
package com.talrerel.osmose.android.navigation;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * Store information about a navigation state.
 *
 * @see ProjectContentNavigation
 */
public class NavigationContent implements Serializable {

    public final NavigationContent.ContentType type;
    public final Optional<Project> project;

    public NavigationContent(NavigationContent.ContentType type, Optional<Project> project) {
        this.type = type;
        this.project = project;
    }

    @Override public boolean equals(Object other) {
        // The exact class check means an instance of a subclass is never equal to one of this
        // class.
        if (other == null || other.getClass() != NavigationContent.class) return false;
        NavigationContent otherContent = (NavigationContent) other;
        return (Comparisons.equal(this.type, otherContent.type) && Comparisons.equal(this.project, otherContent.project));
    }

    @Override public int hashCode() {
        // Built from the same two fields equals compares, starting from the type and then folding
        // in the project.
        return Comparisons.hash(Comparisons.hash(0, type), this.project);
    }

    /**
     * Supported type for this navigation.
     *
     * @see ContentType#PROJECT_LIST
     * @see ContentType#SEARCH_RESULT
     * @see ContentType#SINGLE_PROJECT
     */
    public enum ContentType {
        PROJECT_LIST, SEARCH_RESULT, SINGLE_PROJECT
    }
}
