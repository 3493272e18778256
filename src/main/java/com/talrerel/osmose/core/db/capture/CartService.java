package com.talrerel.osmose.core.db.capture;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.lifecycle.cart.CartHelper;
import com.talrerel.osmose.core.lifecycle.cart.CartHelper.EmailContent;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the content of a cart e-mail (its HTML and the project photos to attach) with the cart
 * helper's builder.
 */
public final class CartService {

    private final CartHelper helper;

    public CartService(final CartHelper helper) {
        this.helper = helper;
    }

    /**
     * The content for the views grouped by project: only the given project's views when one is
     * given, and no photos when only the HTML is wanted.
     */
    public EmailContent buildEmail(final List<RecapViewsByProject> viewsByProject,
                                   final Optional<Project> project, final boolean htmlOnly) {
        final List<ProjectRecapView> views = new ArrayList<>();
        for (final RecapViewsByProject group : viewsByProject) {
            if (!project.isPresent() || project.get().equals(group.project())) {
                views.addAll(group.items());
            }
        }
        final EmailContent content = helper.buildEmail(views, Optional.<String>absent());
        return htmlOnly ? new EmailContent(content.html, Collections.<File>emptyList()) : content;
    }

    /** The content for one configuration's view. */
    public EmailContent buildEmail(final ProjectRecapView view) {
        return helper.buildEmail(Collections.singletonList(view), Optional.<String>absent());
    }
}
