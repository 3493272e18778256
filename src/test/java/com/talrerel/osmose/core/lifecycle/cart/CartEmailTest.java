/*
 * Uses the application's own cart helper and cart service on Robolectric, with a one-byte photo
 * file as the kitchen project's picture. It first builds the e-mail from views grouped by the
 * helper and checks the headings and attachments. It then sends the e-mail through emailCart and
 * pumps the main looper until the observer records the thread it ran on.
 */
package com.talrerel.osmose.core.lifecycle.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.storage.Databases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The cart and configuration e-mails, built by the app's cart helper through the cart service. */
@RunWith(RobolectricTestRunner.class)
public class CartEmailTest {

    /**
     * The cart e-mail of a project lists its configurations, a repeated one once with its
     * quantity, with the project's photo attached; the send runs in the background and tells the
     * cart screen on the main thread.
     */
    @Test
    public void theCartEmailListsTheProjectsConfigurationsWithItsPhoto() throws Exception {
        // the main catalog, as a sync leaves it: the total's currency
        final DatabaseCache cache = Databases.get(Databases.Type.CATALOG_CACHE);
        CatalogFixture.sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D"));
        CatalogFixture.sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        final Catalog catalog = ModelFixture.catalog();
        final File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kitchen.jpg");
        Files.write(photo.toPath(), new byte[] {1});
        final Project kitchen = new Project();
        kitchen.setId(1);
        kitchen.setPhoto(Optional.of(photo.getAbsolutePath()));
        final Configuration sofa = ModelFixture.configuration(ModelFixture.furniture(catalog, 1, "SOFA", "100"));
        final Configuration desk = ModelFixture.configuration(ModelFixture.furniture(catalog, 2, "DESK", "50"));
        // Three views of one project, the third a copy of the sofa configuration, which the e-mail
        // should merge with the first.
        final List<ProjectRecapView> views = Arrays.asList(new ProjectRecapView(sofa, kitchen),
                new ProjectRecapView(desk, kitchen), new ProjectRecapView(sofa.copy(), kitchen));
        final CartHelper helper = ApplicationController.getCatalogService();

        // The last argument false lets attachments through, so the project photo can be checked.
        final CartHelper.EmailContent content = CatalogServices.getCartService()
                .buildEmail(helper.groupByProject(views), Optional.of(kitchen), false);
        // The HTML is passed as the failure message, so a failing check prints what was built.
        assertTrue(content.html, content.html.contains(" 1. Sofa 1</h2>"));
        assertTrue(content.html, content.html.contains(" 2. Sofa 2</h2>"));
        // Splitting on "</h2>" gives one piece more than there are headings, so subtracting one
        // counts them: two headings for three views.
        assertEquals(2, content.html.split("</h2>").length - 1);
        assertEquals(Collections.singletonList(photo), content.thumbs);

        // Holds the thread the completion observer ran on; it stays null until the observer runs.
        final AtomicReference<Thread> told = new AtomicReference<>();
        helper.emailCart(new SubscriptionRegistry(), () -> told.set(Thread.currentThread()),
                error -> { throw new AssertionError(error); }, views, Optional.of(kitchen), true);
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds, so
        // callbacks posted to the main thread get run under Robolectric.
        for (int wait = 0; told.get() == null && wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The observer must have run on the main looper's thread, not on the background thread
        // that sent the e-mail.
        assertEquals(Looper.getMainLooper().getThread(), told.get());
    }
}
