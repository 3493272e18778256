/*
 * Checks CartService.buildEmail against a stub cart helper that records every view passed to it.
 * This shows which project's views the service forwards and whether the returned attachments
 * survive, without building real HTML. The model is initialised in a per-test temporary folder,
 * and no Android runner is used.
 */
package com.talrerel.osmose.core.db.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.lifecycle.cart.CartHelper;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CartServiceTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The cart e-mail of one project holds only that project's views, and only its HTML when asked. */
    @Test public void buildsTheEmailOfTheGivenProjectOnly() {
        // Initialises the model under the temporary folder before the catalog and furniture below
        // are built from it.
        ModelFixture.initModel(folder.getRoot());
        final Catalog catalog = ModelFixture.catalog();
        final Project kitchen = new Project();
        kitchen.setId(1);
        final Project office = new Project();
        office.setId(2);
        // Each view belongs to a different project, the sofa to kitchen (id 1) and the desk to
        // office (id 2), so the forwarded views can be told apart.
        final ProjectRecapView sofa = new ProjectRecapView(
                ModelFixture.configuration(ModelFixture.furniture(catalog, 1, "SOFA", "100")), kitchen);
        final ProjectRecapView desk = new ProjectRecapView(
                ModelFixture.configuration(ModelFixture.furniture(catalog, 2, "DESK", "50")), office);
        final List<ProjectRecapView> built = new ArrayList<>();
        final CartService service = new CartService(new RecordingHelper(built));

        // Passes both project groups, selects office and asks for HTML only.
        final CartHelper.EmailContent content = service.buildEmail(Arrays.asList(
                new RecapViewsByProject(kitchen, Collections.singletonList(sofa)),
                new RecapViewsByProject(office, Collections.singletonList(desk))), Optional.of(office), true);

        // Only the desk reached the stub, so views of any project other than the selected one are
        // filtered out.
        assertEquals(Collections.singletonList(desk), built);
        // The stub always returns one attachment, so this empty list shows that the HTML-only flag
        // drops attachments.
        assertTrue(content.thumbs.isEmpty());
        // With no project selected and the flag false, the stub's single file passes through,
        // giving one thumb.
        assertEquals(1, service.buildEmail(Arrays.asList(
                new RecapViewsByProject(kitchen, Collections.singletonList(sofa))), Optional.<Project>absent(), false)
                .thumbs.size());
    }

    /** A cart helper whose builder records the views it is given. */
    private static final class RecordingHelper implements CartHelper {
        private final List<ProjectRecapView> built;

        RecordingHelper(List<ProjectRecapView> built) {
            this.built = built;
        }

        /**
         * Records the views and returns fixed content with one file path; the file need not exist,
         * since only the list's size is checked.
         */
        @Override public EmailContent buildEmail(Collection<ProjectRecapView> views, Optional<String> message) {
            built.addAll(views);
            return new EmailContent("html", Collections.singletonList(new File("photo.jpg")));
        }

        @Override public void emailConfiguration(SubscriptionRegistry subscriptions, long configurationId,
                Optional<ParametricInformation> parametricInformation, Action observer) {
        }

        @Override public void emailProjectView(SubscriptionRegistry subscriptions, Action observer,
                Consumer<Throwable> errorHandler, ProjectRecapView view) {
        }

        @Override public void emailCart(SubscriptionRegistry subscriptions, Action observer,
                Consumer<Throwable> errorHandler, List<ProjectRecapView> views, Optional<Project> project,
                boolean buildHtmlOnly) {
        }

        @Override public List<RecapViewsByProject> groupByProject(Collection<ProjectRecapView> views) {
            return null;
        }
    }
}
