/*
 * Drives capture storage through the capture manager and checks stored rows through the capture
 * DAO. The photo and mask files the captures point at live in the Robolectric app's files
 * directory. Each test opens the catalog fixture, takes the manager and DAO from the shared cache
 * context, and inserts a project so that saved captures have a project id. Background work is
 * awaited by queueing a latch countdown on the same executor and blocking on it. That wait covers
 * the earlier work only if the executor runs its tasks in the order they were queued.
 */
package com.talrerel.osmose.core.db.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.capture.persistence.MaskSaveTask;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.utils.geometry.MaskData;
import com.talrerel.osmose.core.utils.geometry.Vector3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureDaoTest {

    private CaptureManager manager;
    private CaptureDao dao;

    /**
     * Opens the catalog fixture before reading the cache context, so both fields point at what the
     * fixture set up for this test.
     */
    @Before public void open() {
        CatalogFixture.open();
        manager = CacheContext.captureManager();
        dao = CacheContext.getInstance().localDatabase.captureDao;
    }

    /**
     * Writes a single byte to the named file and returns its absolute path. Only the file's
     * existence matters to the loads, and calling this twice with one name rewrites the same file.
     */
    private static String file(String name) throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1});
        return file.getAbsolutePath();
    }

    /**
     * Sets the environment type before the insert, then makes the returned row id the project's
     * id, which later saves and loads use to link captures.
     */
    private static Project project(EnvironmentType type) {
        final Project project = new Project();
        project.environment().setType(type);
        project.setId(CacheContext.getInstance().localDatabase.projectTable.insertProject(project, true));
        return project;
    }

    /**
     * Builds an unsaved capture with id -1 until saveCaptures assigns one, the epoch as its date,
     * and a one-byte photo. The field of view 45 and position (1, 2, 3) are values read back
     * later, and the mask string is always "0,0;1,1" while its file may be absent.
     */
    private static UserCapture capture(String photo, Optional<String> mask) throws Exception {
        final UserCapture capture = new UserCapture(-1, Optional.of(new Date(0)));
        capture.setOriginalPhoto(Optional.of(file(photo)));
        capture.setFov(45);
        capture.setCameraPosition(new Vector3(1, 2, 3));
        capture.mask().setMask(mask, "0,0;1,1");
        return capture;
    }

    /** Saved captures load back with their masks; the background update and the mask task rewrite them. */
    @Test public void savesUpdatesAndLoadsCapturesAndMasks() throws Exception {
        final Project room = project(EnvironmentType.USER_CAPTURE);
        final UserCapture capture = capture("photo.jpg", Optional.of(file("mask.png")));
        manager.saveCaptures(CaptureType.USER, new LinkedHashSet<>(Arrays.asList(capture)), room.id());
        // A positive id shows the save replaced the -1 placeholder on this same object, which the
        // update and mask task below rely on.
        assertTrue(capture.id() > 0);

        capture.setFov(60);
        manager.updateCaptureInBackground(capture, CaptureManager.CapturePart.ORIGINAL_PHOTO);
        final CountDownLatch done = new CountDownLatch(1);
        // Queues a countdown behind the background update on the database executor and waits for
        // it, so the load sees the stored field of view 60 rather than 45.
        CacheContext.getInstance().database.instance().execute(done::countDown);
        done.await();
        assertTrue(manager.loadUserCaptures(room));
        final UserCapture loaded = room.environment().userCaptures().all().get(0);
        assertEquals(60, loaded.getFov(), 0);
        // The expected 2 comes from the position (1, 2, 3) set when the capture was built, left
        // unchanged by the field-of-view update.
        assertEquals(2, loaded.getCameraPosition().b, 0);
        assertEquals(Optional.of("0,0;1,1"), loaded.mask().maskAsString);

        MaskSaveTask.create(manager, loaded.mask(), new MaskData("2,2", file("mask2.png")), loaded).run();
        // Empties the in-memory list first, so the capture read after the reload comes from
        // storage and not from the object MaskSaveTask just changed.
        room.environment().userCaptures().clear();
        manager.loadUserCaptures(room);
        assertEquals(Optional.of("2,2"), room.environment().userCaptures().all().get(0).mask().maskAsString);

        final Project page = project(EnvironmentType.WHITEPAGE_CAPTURE);
        final WhitePageCapture whitePage = new WhitePageCapture(-1, Optional.of(new Date(0)));
        whitePage.setOriginalPhoto(Optional.of(file("page.jpg")));
        whitePage.setDetectedPage("0,0;0,1;1,1;1,0");
        manager.saveCaptures(CaptureType.WHITEPAGE, new LinkedHashSet<>(Arrays.asList(whitePage)), page.id());
        assertTrue(manager.loadWhitePageCapture(page));
        assertEquals("0,0;0,1;1,1;1,0", page.environment().whitePageCaptures().capture().get().detectedPage());
    }

    /** A mask whose file is gone is deleted with its capture's id, not its own. */
    @Test public void aMaskWithoutItsFileIsDeletedWhenLoading() throws Exception {
        final Project room = project(EnvironmentType.USER_CAPTURE);
        final UserCapture bare = capture("bare.jpg", Optional.<String>absent());
        final String maskFile = file("lost.png");
        final UserCapture masked = capture("masked.jpg", Optional.of(maskFile));
        manager.saveCaptures(CaptureType.USER, new LinkedHashSet<>(Arrays.asList(bare, masked)), room.id());
        // Deleting the file after the save leaves a mask row whose file is missing, the case that
        // loading must clean up; the bare capture has no mask row at all.
        new File(maskFile).delete();
        manager.loadUserCaptures(room);
        final QueryResult masks = dao.buildMaskQuery(CaptureType.USER, masked.id());
        assertFalse(masks.moveToNext());
        masks.close();
    }

    /** The mask write runs in one transaction: a failed write keeps the stored mask, and invalidating forgets it. */
    @Test public void aFailedMaskWriteIsRolledBackAndInvalidated() throws Exception {
        final Project room = project(EnvironmentType.USER_CAPTURE);
        final UserCapture capture = capture("tx.jpg", Optional.of(file("tx.png")));
        manager.saveCaptures(CaptureType.USER, new LinkedHashSet<>(Arrays.asList(capture)), room.id());
        final Runnable clear = MaskSaveTask.create(manager, capture.mask(), new MaskData(null, null), capture);
        try {
            // The exception thrown after the task runs must escape execute, as the catch shows;
            // fail() is reached only if execute returns normally.
            manager.repository.database.writer().execute(() -> {
                clear.run();
                throw new IllegalStateException("write failed");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        QueryResult masks = dao.buildMaskQuery(CaptureType.USER, capture.id());
        // The row is still there, so the task's change was undone along with the failed write.
        assertTrue(masks.moveToNext());
        masks.close();
        manager.cache().invalidate(CaptureType.USER, capture.id());
        masks = dao.buildMaskQuery(CaptureType.USER, capture.id());
        // After invalidate the same DAO query finds no row, so invalidation removes the stored
        // mask row and not only state held by the manager.
        assertFalse(masks.moveToNext());
        masks.close();
    }

    /** Clearing the capture tables lets them be created again. */
    @Test public void clearedCaptureTablesAreCreatedAgain() {
        // There is no assertion: the test passes when clearing and then recreating the tables both
        // finish without throwing.
        dao.clearTables();
        dao.createTables();
    }
}
