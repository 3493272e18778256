/*
 * Builds a configuration with one accessory and one shade from ModelFixture, stores it through the
 * local database's configurationTable, and reads it back by column index. Each assertion therefore
 * ties a fixture argument or a placement value to a column position. Deleting the configuration is
 * checked through its accessory rows.
 */
package com.talrerel.osmose.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.db.capture.DatabaseHelper;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.persistence.utils.DateFormats;
import com.talrerel.osmose.core.storage.Databases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /** The platform opens both databases; the local one keeps a configuration with its parts. */
    @Test public void theLocalDatabaseSavesLoadsAndDeletesAConfiguration() throws Exception {
        final DatabaseCache catalog = Databases.get(Databases.Type.CATALOG_CACHE);
        final DatabaseHelper local = Databases.get(Databases.Type.LOCAL);
        // The catalog cache file name and the local schema version 30 are both pinned, so a change
        // to either shows up here.
        assertEquals("catalog_cache.db", catalog.getDatabaseName());
        assertEquals(30, local.getWritableDatabase().getVersion());

        final Configuration configuration = ModelFixture.configuration(
                ModelFixture.furniture(ModelFixture.catalog(), 7, "SOFA", "10"));
        ModelFixture.accessory(configuration, 50, "leg", "2");
        ModelFixture.shade(configuration, 60, "fabric", "3", "1", "2");
        configuration.setTransformations(new Placement(new Vector3f(1, 2, 3), new Color2(0, 0, 0, 1)));
        // Inserting returns the new row id and also stores that id on the configuration object.
        final long id = local.configurationTable.insertConfiguration(configuration);
        assertEquals(id, configuration.getId());

        final QueryResult row = local.configurationTable.queryConfiguration(id);
        assertTrue(row.next());
        // Columns are read by index: 1 holds the furniture id 7, and 2 holds a date string that
        // must parse. Column 4 reads 2, the placement's second coordinate, and column 9 reads 1.
        assertEquals(7, row.getLong(1));
        DateFormats.parse(row.getString(2));
        assertEquals(2f, row.getFloat(4), 0f);
        assertEquals(1f, row.getFloat(9), 0f);
        // Each QueryResult is closed before the next query is made.
        row.close();
        final QueryResult accessories = local.configurationTable.queryAccessories(id);
        assertTrue(accessories.next());
        assertEquals(50, accessories.getLong(1));
        assertEquals("leg", accessories.getString(4));
        accessories.close();
        final QueryResult shades = local.configurationTable.queryShades(id);
        assertTrue(shades.next());
        assertEquals(60, shades.getLong(1));
        assertEquals("fabric", shades.getString(3));
        shades.close();

        // Deleting the configuration also removes its accessory rows, so a new accessories query
        // comes back empty.
        local.configurationTable.deleteConfiguration(id);
        final QueryResult gone = local.configurationTable.queryAccessories(id);
        assertFalse(gone.next());
        gone.close();
    }
}
