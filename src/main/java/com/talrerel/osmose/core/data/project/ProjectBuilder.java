package com.talrerel.osmose.core.data.project;

import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The edited values of a project (its name and its tags by category), applied to a copy of it.
 */
public final class ProjectBuilder {

    private Project project = new Project();
    private String name;
    private final Map<LocalTag.ProjectTagCategory, String> tags = new LinkedHashMap<>();

    public ProjectBuilder from(final Project project) {
        this.project = project;
        return this;
    }

    public ProjectBuilder name(final String name) {
        this.name = name;
        return this;
    }

    /** The project's tag of this category; an empty name removes it. */
    public ProjectBuilder tag(final LocalTag.ProjectTagCategory category, final String name) {
        tags.put(category, name);
        return this;
    }

    /** A copy of the project with the new name and tags. */
    public Project build() {
        final Project built = project.copy();
        built.tags().addAll(project.tags());
        if (name != null) {
            built.setName(name);
        }
        for (final Map.Entry<LocalTag.ProjectTagCategory, String> entry : tags.entrySet()) {
            for (final Iterator<LocalTag> tag = built.tags().iterator(); tag.hasNext(); ) {
                if (entry.getKey().dbValue.equals(tag.next().category())) {
                    tag.remove();
                }
            }
            if (!entry.getValue().isEmpty()) {
                built.tags().add(new LocalTag(null, entry.getValue(), entry.getKey().dbValue));
            }
        }
        return built;
    }
}
