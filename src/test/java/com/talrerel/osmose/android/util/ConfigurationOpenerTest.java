/*
 * Opens a configuration by id, and then a configuration built around a loaded furniture. Each must
 * start the configurator screen with a project whose first configuration carries the expected
 * furniture. The catalog is filled through ScreensFixture and then given a frame structure with a
 * model document. Read storage permission is granted, and a real HomeActivity is started so the
 * opener has an activity to launch from. Both calls share one SubscriptionRegistry.
 */
package com.talrerel.osmose.android.util;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A configuration, or the furniture of one, opened in the configurator. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationOpenerTest {

    /**
     * Idles until the home screen has started an activity, checks that it is
     * VisualizationActivity, and returns the first configuration of the project in its
     * STATE_TO_LOAD extra. The one-element array lets the lambda hand back the intent it found.
     */
    private static Configuration opened(final HomeActivity home) {
        final Intent[] started = new Intent[1];
        ScreensFixture.idleUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(VisualizationActivity.class.getName(), started[0].getComponent().getClassName());
        return ((ConfigLoadOptions) started[0].getSerializableExtra("STATE_TO_LOAD")).project.allConfigurations().iterator().next();
    }

    @Test
    public void aConfigurationAndTheFurnitureOfOneOpenInTheConfigurator() {
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        // The structure with its model document adds a frame with a 3D file to the catalog filled
        // above.
        sync(cache, DatabaseCache.CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        sync(cache, DatabaseCache.CacheTable.DOCUMENTS,
                json("id", 11, "type", "model", "fileable_type", "structure", "fileable_id", 1, "file_url", "http://h/frame.g3dj"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();

        // Opening id 7 must give a configuration whose furniture id is also 7; any reported error
        // fails the test with its text.
        ConfigurationOpener.openConfiguration(home, subscriptions, 7, null, error -> fail(error.toString()));
        assertEquals(7, opened(home).furniture().id());

        final Configuration armchair = new Configuration();
        // Furniture 8 is looked up through the cache's furniture loader, so it must already be in
        // the catalog filled above.
        armchair.setFurniture(CacheContext.getInstance().furnitureLoader().findById(8));
        ConfigurationOpener.openConfigurationFurniture(subscriptions, home, armchair);
        // opened takes the next started intent, so this reads the second launch, not the first.
        assertEquals(8, opened(home).furniture().id());
    }
}
