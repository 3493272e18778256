/*
 * Exercises the project table on a Robolectric app: inserting with a visibility flag, renaming,
 * searching by a customer tag, deleting, and listing with or without hidden projects. Each test
 * opens the catalog fixture and takes the table from the cache context. The insert helper also
 * saves the project's tags through the tag store and waits on the data source's executor before
 * returning the new id.
 */
package com.talrerel.osmose.core.db.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.dao.local.ProjectDao;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectTableTest {

    private ProjectTable projects;

    @Before public void open() {
        CatalogFixture.open();
        projects = CacheContext.getInstance().localDatabase.projectTable;
    }

    /**
     * Tags are added after the id is set, so the tag store saves them against the stored row;
     * visible goes straight to insertProject.
     */
    private long insert(String name, boolean visible, Optional<String> photo, LocalTag... tags) throws Exception {
        final Project project = new Project();
        project.setName(name);
        project.setPhoto(photo);
        project.setId(projects.insertProject(project, visible));
        for (LocalTag tag : tags) {
            project.tags().add(tag);
        }
        CacheContext.tagStore().saveTags(project);
        final CountDownLatch done = new CountDownLatch(1);
        // Blocks until a countdown queued on the data source's executor runs, so work queued there
        // earlier has finished, provided the executor runs tasks in order.
        CacheContext.getInstance().database.dataSource().execute(done::countDown);
        done.await();
        return project.id();
    }

    /**
     * Collects column 0 of every row and closes the result, so callers must not read it again.
     */
    private static List<Long> ids(QueryResult rows) {
        final List<Long> ids = new ArrayList<>();
        while (rows.moveToNext()) {
            ids.add(rows.getLong(0));
        }
        rows.close();
        return ids;
    }

    /** Insert, rename, search by customer tag, delete with the screenshot file. */
    @Test public void insertsUpdatesSearchesAndDeletesProjectsWithTheirTags() throws Exception {
        final File screenshot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        Files.write(screenshot.toPath(), new byte[]{1});
        // The customer-name tag Dupont is what the search below matches; Other gets neither a tag
        // nor a photo.
        final long kitchen = insert("Kitchen", true, Optional.of(screenshot.getAbsolutePath()),
                new LocalTag(null, "Dupont", LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue));
        final long other = insert("Other", true, Optional.<String>absent());

        final Project renamed = new Project();
        renamed.setId(kitchen);
        renamed.setName("Big kitchen");
        // The photo path stays the screenshot, so the later delete is the step expected to remove
        // that file.
        renamed.setPhoto(Optional.of(screenshot.getAbsolutePath()));
        projects.updateProject(renamed);

        final SearchValueByType<ProjectDao.SearchField> search = new SearchValueByType<>();
        // "Dup%" matches Dupont as a prefix pattern, so the result holds only the kitchen project.
        search.setStringFieldValue(ProjectDao.SearchField.CUSTOMER, Optional.of("Dup%"));
        final QueryResult found = projects.queryProjects(true, Optional.<Long>absent(), Optional.of(search));
        assertTrue(found.moveToNext());
        // Column 0 holds the id and column 1 the name, which shows the rename was stored.
        assertEquals(kitchen, found.getLong(0));
        assertEquals("Big kitchen", found.getString(1));
        assertFalse(found.moveToNext());
        found.close();

        assertEquals(kitchen, projects.deleteProject(kitchen));
        assertFalse(screenshot.exists());
        // A second delete of the same id returns -1, since the row is already gone.
        assertEquals(-1, projects.deleteProject(kitchen));
        assertEquals(java.util.Collections.singletonList(other), ids(projects.queryProjectIds(true)));
    }

    /** Showing hidden projects lists them all; otherwise only the visible ones. */
    @Test public void hiddenProjectsAreListedOnlyWhenShown() throws Exception {
        final long visible = insert("Shown", true, Optional.<String>absent());
        final long hidden = insert("Hidden", false, Optional.<String>absent());
        // Compared as sets, since the listing's order is not checked here.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(visible, hidden)), new java.util.HashSet<>(ids(projects.queryProjectIds(true))));
        assertEquals(java.util.Collections.singletonList(visible), ids(projects.queryProjectIds(false)));
        assertEquals(java.util.Collections.singletonList(visible),
                ids(projects.queryProjects(false, Optional.<Long>absent(), Optional.<SearchValueByType<ProjectDao.SearchField>>absent())));
    }
}
