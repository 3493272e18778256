/*
 * Fills the catalog cache through fixture syncs, then links projects to a saved room configuration
 * and to server capture ids through the capture DAO. Those environments are then reloaded through
 * the capture manager. The synced rows form one chain: company 1, catalog 1 in euros, category 2,
 * furniture 7 in that category built on structure 1, and server capture 9 in catalog 1.
 */
package com.talrerel.osmose.core.db.capture;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The environments a project keeps by link: its 3D room and its server (precomputed) capture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomAndServerCaptureTest {

    /**
     * Sets the environment type before inserting, then keeps the returned row id as the project id
     * that the link rows below reference.
     */
    private static Project project(final EnvironmentType type) {
        final Project project = new Project();
        project.environment().setType(type);
        project.setId(CacheContext.getInstance().localDatabase.projectTable.insertProject(project, true));
        return project;
    }

    /**
     * A project's room configuration and its server capture load back from their links; a link to
     * a capture the catalog no longer has loads nothing.
     */
    @Test
    public void roomsAndServerCapturesLoadBackFromTheirLinks() {
        final DatabaseCache cache = CatalogFixture.open();
        sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D"));
        sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Rooms", "catalog_id", 1));
        sync(cache, CacheTable.FURNITURES, json("id", 7, "name", "Room", "reference", "ROOM", "price", 0,
            "structure_id", 1, "categories", Arrays.asList(2.0)));
        sync(cache, CacheTable.STRUCTURES, json("id", 1, "name", "Walls", "reference", "WALLS", "price", 0, "catalog_id", 1));
        // Only capture 9 is synced; id 10, which is linked below, never exists in the cache.
        sync(cache, CacheTable.SERVER_CAPTURES, json("id", 9, "name", "Showroom", "catalog_id", 1, "focal_length", 35,
            "sensor_height", 24, "position_x", 1, "position_y", 1500, "position_z", 3000, "rotation_w", 1,
            "rotation_x", 0, "rotation_y", 0, "rotation_z", 0));
        final CacheContext context = CacheContext.getInstance();
        final CaptureManager captures = CacheContext.captureManager();
        final CaptureDao dao = context.localDatabase.captureDao;

        // Blocks until the loader emits and takes the first furniture, the one with id 7.
        final Furniture walls = context.furnitureLoader().findByIds(Collections.singletonList(7L)).blockingFirst();
        final Configuration room = new Configuration();
        room.setFurniture(walls);
        // The structure is loaded from the furniture, which was synced with structure 1.
        room.setStructure(context.structureLoader().loadStructure(walls));
        final Project flat = project(EnvironmentType.ROOM_3D);
        // Pairs the project id with the value saveConfiguration returns, which forms the link that
        // loadRoomConfiguration follows.
        dao.insertEnvironmentRooms(Collections.singletonList(new Pair<>(flat.id(), context.configurations().saveConfiguration(room))));
        assertTrue(captures.loadRoomConfiguration(flat));
        // The reloaded configuration points at furniture 7, so the link led back to the saved
        // room.
        assertEquals(7, flat.allConfigurations().iterator().next().furniture().id());
        // A fresh project with no room link loads nothing and returns false.
        assertFalse(captures.loadRoomConfiguration(project(EnvironmentType.ROOM_3D)));

        final Project showroom = project(EnvironmentType.SERVER_CAPTURE);
        final Project gone = project(EnvironmentType.SERVER_CAPTURE);
        // showroom links to capture 9, which exists, and gone links to 10, which does not.
        dao.insertPrecomputedCaptures(Arrays.asList(new Pair<>(showroom.id(), 9L), new Pair<>(gone.id(), 10L)));
        assertTrue(captures.loadServerCapture(showroom));
        assertFalse(showroom.environment().serverCaptures().isEmpty());
        // The dangling link returns false and leaves the project's server captures empty.
        assertFalse(captures.loadServerCapture(gone));
        assertTrue(gone.environment().serverCaptures().isEmpty());
    }
}
