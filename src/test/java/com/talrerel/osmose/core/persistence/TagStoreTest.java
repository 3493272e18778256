/*
 * Checks that TagStore saves, fetches and lists project tags over a freshly opened catalog cache.
 * save calls saveTags, then posts a no-op to the database's executor and waits for it to run
 * before the assertions read anything back. tagsOfProject loads tags into a bare project that has
 * only the id. The test saves two projects that share an equal "kitchen" tag, lists all project
 * tags, then saves project 1 again without its customer tag.
 */
package com.talrerel.osmose.core.persistence;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import io.reactivex.Single;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TagStoreTest {

    /**
     * Taken from CacheContext after the fixture opens the cache, once per test.
     */
    private TagStore store;

    @Before public void open() {
        CatalogFixture.open();
        store = CacheContext.tagStore();
    }

    /**
     * A project that carries only an id and the given tags, which is what saveTags and fetchTags
     * are given here.
     */
    private static Project project(long id, LocalTag... tags) {
        final Project project = new Project();
        project.setId(id);
        project.tags().addAll(Arrays.asList(tags));
        return project;
    }

    private void save(Project project) throws InterruptedException {
        store.saveTags(project);
        final CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only once this task has run on the database's data source, after
        // saveTags queued its work.
        CacheContext.getInstance().database.dataSource().execute(done::countDown);
        done.await();
    }

    private List<LocalTag> tagsOfProject(long id) {
        final Project loaded = project(id);
        // FILL mode loads the stored tags into the project's own tag list, which is then returned.
        store.fetchTags(Collections.singletonList(loaded), TagStore.TagFetchMode.FILL);
        return loaded.tags();
    }

    @Test public void savesLoadsAndRemovesTheTagsOfAProject() throws InterruptedException {
        final LocalTag customer = new LocalTag(null, "Dupont", LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue);
        final LocalTag custom = new LocalTag(null, "kitchen", LocalTag.ProjectTagCategory.CUSTOM.dbValue);
        save(project(1, customer, custom));
        // A separate LocalTag with the same text and category as project 1's "kitchen" tag.
        save(project(2, new LocalTag(null, "kitchen", LocalTag.ProjectTagCategory.CUSTOM.dbValue)));
        assertEquals(Arrays.asList(customer, custom), tagsOfProject(1));

        final List<LocalTag> all = Single.<List<LocalTag>>create(emitter ->
            TagStore.emitTagsOfType(store, Taggable.TaggableType.PROJECT, emitter)).blockingGet();
        // Three tag objects were saved, but the listing holds two, so the equal "kitchen" tags
        // come out as one.
        assertEquals(Arrays.asList(customer, custom), all);

        // Saving project 1 again with only the custom tag must drop its customer tag.
        save(project(1, custom));
        assertEquals(Collections.singletonList(custom), tagsOfProject(1));
        // Project 2 still has its "kitchen" tag after project 1 was saved again.
        assertEquals(Collections.singletonList(custom), tagsOfProject(2));
    }
}
