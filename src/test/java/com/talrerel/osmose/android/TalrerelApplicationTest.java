/*
 * Robolectric creates the manifest's application before the test runs, so these checks read what
 * its startup left behind: the settings controller, the application id and the schema version of
 * each of the two databases.
 */
package com.talrerel.osmose.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteOpenHelper;

import com.talrerel.osmose.android.bridge.AndroidController;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.storage.Databases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The process start: the manifest's application sets up the platform and opens both databases. */
@RunWith(RobolectricTestRunner.class)
public class TalrerelApplicationTest {

    private static int version(final Databases.Type type) {
        // Opening a readable database runs any create or upgrade first, so getVersion reports the
        // version the helper brought the schema to.
        return ((SQLiteOpenHelper) Databases.get(type)).getReadableDatabase().getVersion();
    }

    @Test
    public void theApplicationStartsThePlatform() {
        assertTrue(ApplicationController.getSettings() instanceof AndroidController);
        assertEquals("osmose-carrion", TalrerelApplication.getApplicationId());
        assertEquals(78, version(Databases.Type.CATALOG_CACHE));
        assertEquals(30, version(Databases.Type.LOCAL));
    }
}
