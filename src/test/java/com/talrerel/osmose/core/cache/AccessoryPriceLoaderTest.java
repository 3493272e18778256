/*
 * Checks AccessoryPriceLoader against a catalog cache holding three shades, two of them linked to
 * the test dressing in zone 30. Both loader methods report through an RxJava emitter rather than
 * returning a value. The test wraps them in Single.create and Flowable.create and blocks for the
 * results, so they run to completion on the test thread.
 */
package com.talrerel.osmose.core.cache;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Shade;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessoryPriceLoaderTest {

    /** The shades a zone of the dressing takes are counted and loaded, each covering the given surface. */
    @Test public void countsAndLoadsTheShadesOfAPart() {
        final DatabaseCache cache = CatalogFixture.open();
        final long dressing = ModelFixture.DRESSING_ID;
        // Shade 62 is synced but has no dressing link, so neither result may include it.
        sync(cache, CacheTable.SHADES,
            json("id", 60, "name", "Blue velvet", "price", 3, "catalog_id", 1),
            json("id", 61, "name", "Red velvet", "price", 4, "catalog_id", 1),
            json("id", 62, "name", "Oak", "price", 5, "catalog_id", 1));
        // Only shades 60 and 61 are linked, both to zone 30 of the fixture's dressing; these links
        // decide which shades the zone takes.
        sync(cache, CacheTable.DRESSING_SHADE_LINKS,
            json("id", 1, "dressing_id", dressing, "zone_id", 30, "shade_id", 60),
            json("id", 2, "dressing_id", dressing, "zone_id", 30, "shade_id", 61));
        final Configuration configuration = ModelFixture.configuration(
            ModelFixture.furniture(ModelFixture.catalog(), 7, "SOFA", "10"));
        // The zone has no id. Its compatibility names the dressing and zone 30, which is what
        // matches the two links above.
        final PartInstance zone = PartInstance.from(Optional.<Long>absent(),
            new PartInstance.PartLocation(0L, -1L, PartInstance.PartTarget.from(Lists.newArrayList("fabric"))),
            new PartInstance.PartCompatibility(dressing, 30L));
        final AccessoryPriceLoader loader = CacheContext.getInstance().accessoryPriceLoader();

        // Single.create hands the method its emitter, and blockingGet waits for the single value
        // it emits.
        final long count = Single.<Long>create(emitter -> loader.computeMinimumAccessoryPartPrice(
            configuration, zone, Optional.absent(), Optional.absent(), emitter)).blockingGet();
        // BUFFER keeps every shade the loader emits until toList collects them all.
        final List<Shade> shades = Flowable.<Shade>create(emitter -> loader.loadVersionedShades(
            configuration, zone, Optional.absent(), Optional.absent(), Optional.of(BigDecimal.TEN), emitter),
            BackpressureStrategy.BUFFER).toList().blockingGet();

        // The count is 2, one per linked shade; unlinked shade 62 is not counted.
        assertEquals(2, count);
        assertEquals(2, shades.size());
        // The surface passed in (BigDecimal.TEN) comes back on the loaded shade.
        assertEquals(Optional.of(BigDecimal.TEN), shades.get(0).surfaceToFill());
    }
}
