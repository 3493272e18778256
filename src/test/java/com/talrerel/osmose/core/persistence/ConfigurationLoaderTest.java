/*
 * Runs under Robolectric, fills a database cache with synced rows, loads a furniture and its
 * structure, saves a configuration and reads it back. It then links the saved configuration to a
 * project and checks that deleting the project makes it impossible to load. The steps depend on
 * order: the rows are synced before loading, and the configuration is saved before the project
 * links to its id.
 */
package com.talrerel.osmose.core.persistence;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.db.capture.ProjectTable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.SQLDataException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationLoaderTest {

    /** A saved configuration loads back with its furniture, structure and placement, and goes with its project. */
    @Test public void savesAndLoadsAConfiguration() throws Exception {
        // Each sync call feeds one JSON row into a cache table; the rows are linked by id: catalog
        // 1 to company 1, category 2 to catalog 1, and furniture 7 to structure 1 and category 2.
        final DatabaseCache cache = CatalogFixture.open();
        sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D", "display_price", true));
        sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Sofas", "catalog_id", 1));
        // Category ids are given as doubles, the way numbers arrive in the JSON.
        sync(cache, CacheTable.FURNITURES, json("id", 7, "name", "Sofa", "reference", "SOFA", "price", 10,
            "structure_id", 1, "categories", Arrays.asList(2.0)));
        sync(cache, CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        final CacheContext context = CacheContext.getInstance();
        // blockingFirst waits for the first emission of the lookup by id 7.
        final Furniture furniture = context.furnitureLoader().findByIds(Collections.singletonList(7L)).blockingFirst();
        final Configuration configuration = new Configuration();
        configuration.setFurniture(furniture);
        configuration.setStructure(context.structureLoader().loadStructure(furniture));
        // The placement's position is (1, 2, 3); the y value of 2 is checked after the reload.
        configuration.setTransformations(new Placement(new Vector3f(1, 2, 3), new Color2(0, 0, 0, 1)));

        // saveConfiguration returns the row id that loadConfigurationById needs.
        final long id = context.configurations().saveConfiguration(configuration);
        final Configuration loaded = context.configurations().loadConfigurationById(id).get();
        assertEquals(7, loaded.furniture().id());
        assertEquals("FRAME", loaded.structure().getReference());
        assertEquals(2f, loaded.transformations().position.y, 0f);

        // Listed through its project; deleting the project deletes it.
        final ProjectTable projects = context.localDatabase.projectTable;
        final long project = projects.insertProject(new Project(), true);
        projects.insertProjectConfigs(project, Collections.singletonList(id));
        // Column 0 of each link row holds a configuration id.
        final QueryResult links = projects.queryProjectConfigs(Collections.singleton(project));
        assertTrue(links.moveToNext());
        assertEquals(id, links.getLong(0));
        links.close();
        // Deleting the project also removes its configuration, so loading by the old id must throw
        // SQLDataException, and fail() catches a load that returns.
        projects.deleteProject(project);
        try {
            context.configurations().loadConfigurationById(id);
            fail();
        } catch (SQLDataException expected) {
        }
    }
}
