/*
 * Tests catalog reads on a cache that @Before fills with company 1, catalog 1 named "Main" and
 * that catalog's background document. Each test syncs only the extra tables it reads. It then
 * reads through CacheContext's accessors or a table cache cast to its concrete class, and checks
 * how the rows map onto model objects. Related rows are tied together by ids in the JSON, for
 * example a furniture's category ids or a link's furniture_id.
 */
package com.talrerel.osmose.core.cache;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.database.tables.CategoriesTable;
import com.talrerel.osmose.core.database.tables.HomepagesTable;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Catalog reads through the caches and loaders that CacheContext hands out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogQueriesTest {

    private DatabaseCache cache;

    @Before public void open() {
        cache = CatalogFixture.open();
        sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D", "display_price", true));
        sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        // The document is attached to catalog 1 through fileable_type and fileable_id, and has the
        // catalog_background type; this is what makes the catalog's background present.
        sync(cache, CacheTable.DOCUMENTS, json("id", 9, "type", "catalog_background", "fileable_type", "catalog",
            "fileable_id", 1, "file_url", "http://h/bg.jpg"));
    }

    /** A server capture is read with its camera: focal length, sensor height, position and the rotation quaternion. */
    @Test public void readsAServerCaptureWithItsCamera() {
        sync(cache, CacheTable.SERVER_CAPTURES, json("id", 4, "name", "Loft", "catalog_id", 1,
                "focal_length", 35, "sensor_height", 24, "position_x", 1, "position_y", 2, "position_z", 3,
                "rotation_w", 0.5, "rotation_x", 0.1, "rotation_y", 0.2, "rotation_z", 0.3));
        final ServerCapture capture = CacheContext.getInstance().serverCaptures().find(4L);
        assertEquals(35, capture.focalLength().floatValue(), 0);
        assertEquals(24, capture.sensorHeight().floatValue(), 0);
        // Position z maps to the component c.
        assertEquals(3, capture.position().c, 0);
        // Rotation x maps to red and w maps to alpha, as these two checks show.
        assertEquals(0.1f, capture.rotation().red, 0);
        assertEquals(0.5f, capture.rotation().alpha, 0);
        // No photo was synced for this capture, so there is none to display.
        assertTrue(!capture.photoToDisplay().isPresent());
    }

    @Test public void readsTheCatalogWithItsBackgroundPhoto() {
        final Catalog catalog = CacheContext.catalogs().getCatalogById(1);
        assertEquals("Main", catalog.name());
        assertTrue(catalog.getCatalogBackground().isPresent());
    }

    @Test public void walksTheCategoryTreeDownToTheCategoriesHoldingItems() {
        // One root, "Living" with parent -1, has two children. Only "Sofas" is flagged with
        // has_furnitures.
        sync(cache, CacheTable.CATEGORIES,
            json("id", 1, "parent_id", -1, "name", "Living", "catalog_id", 1),
            json("id", 2, "parent_id", 1, "name", "Sofas", "catalog_id", 1, "has_furnitures", true),
            json("id", 3, "parent_id", 1, "name", "Empty", "catalog_id", 1));
        final CategoriesTable categories = (CategoriesTable) cache.getCache(CacheTable.CATEGORIES);
        final List<String> names = new ArrayList<>();
        // Walking from the root (an absent parent) returns only "Sofas". The root itself is not
        // returned, and "Empty" has no furnitures.
        for (Category category : categories.loadTree(Optional.<Category>absent(), CacheContext.catalogs().getCatalogById(1))
                .toList().blockingGet()) {
            names.add(category.name());
        }
        assertEquals(Collections.singletonList("Sofas"), names);
    }

    @Test public void findsFurnituresByIdsWithTheirDefaultVariantAndOptionItem() {
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Sofas", "catalog_id", 1));
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Sofas", "catalog_id", 1));
        // The category ids are given as doubles, since json leaves numbers inside lists as they
        // are; this links furniture 7 to category 2.
        sync(cache, CacheTable.FURNITURES, json("id", 7, "name", "Sofa", "reference", "SOFA", "price", 10, "structure_id", 1,
            "categories", Arrays.asList(2.0)));
        sync(cache, CacheTable.FURNITURE_VARIANTS, json("id", 70, "name", "Oak", "reference", "OAK"));
        // The default link makes variant 70 the furniture's current variant.
        sync(cache, CacheTable.FURNITURE_VARIANT_LINKS, json("id", 1, "furniture_id", 7, "furniture_variant_id", 70, "is_default", true));
        // The option item is found by link_type "furniture" and an item_reference equal to the
        // furniture's reference, "SOFA".
        sync(cache, CacheTable.OPTION_ITEM, json("id", 5, "link_type", "furniture", "item_reference", "SOFA"));
        final List<Furniture> furnitures = CacheContext.getInstance().furnitureLoader()
            .findByIds(Collections.singletonList(7L)).toList().blockingGet();
        assertEquals(1, furnitures.size());
        assertEquals("Sofa", furnitures.get(0).name());
        assertEquals(70L, furnitures.get(0).currentVariant().get().id());
        assertEquals(Optional.of(5L), furnitures.get(0).optionItemId());
        assertEquals(Optional.of(5L), furnitures.get(0).optionItemId());
    }

    @Test public void readsHomePagesWithTheShortcutTypeTheSubtitleMarks() {
        // The nested shortcuts are built with object, so their numbers become doubles just as the
        // top-level ones do.
        sync(cache, CacheTable.HOMEPAGES, json("id", 1, "position", 0, "name", "Home", "shortcuts", Arrays.asList(
            CatalogFixture.object("id", 2, "title", "Scan", "subtitle", "Codes[qr_codes]", "homepage_id", 1, "category_id", 2),
            CatalogFixture.object("id", 3, "title", "Sofas", "homepage_id", 1, "category_id", 2))));
        final List<HomePage> pages = ((HomepagesTable) cache.getCache(CacheTable.HOMEPAGES)).getHomePages();
        final List<HomePageShortcut> shortcuts = pages.get(0).getShortcuts();
        // The bracketed part of "Codes[qr_codes]" sets the type to QR_CODES. The subtitle keeps
        // only the text before it, "Codes".
        assertEquals(HomePageShortcut.ShortcutType.QR_CODES, shortcuts.get(0).shortcutType());
        assertEquals("Codes", shortcuts.get(0).getSubtitle());
        // With no subtitle, a shortcut that has a category id is of type CATEGORY.
        assertEquals(HomePageShortcut.ShortcutType.CATEGORY, shortcuts.get(1).shortcutType());
    }

    /** Legacy accessory links: a root on the furniture and a child on it, placed one level down and coming with it; only that furniture, and the linked assembly, have accessories. */
    @Test public void loadsTheAccessoryTreeOfAConfiguration() {
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Sofas", "catalog_id", 1));
        sync(cache, CacheTable.FURNITURES, json("id", 7, "name", "Sofa", "reference", "SOFA", "price", 10, "structure_id", 1,
            "categories", Arrays.asList(2.0),
            "accessory_links", Arrays.asList(
                CatalogFixture.object("id", 1, "parent_id", -1, "furniture_id", 7, "accessory_id", 50, "location_id", "leg", "is_default", true),
                CatalogFixture.object("id", 2, "parent_id", 50, "furniture_id", 7, "accessory_id", 51, "location_id", "knob", "is_default", true))));
        sync(cache, CacheTable.ACCESSORIES,
            json("id", 50, "name", "Leg", "reference", "LEG", "price", 2, "catalog_id", 1),
            json("id", 51, "name", "Knob", "reference", "KNOB", "price", 1, "catalog_id", 1));
        // The configuration is built from the furniture as read back from the cache, so the
        // accessory links synced with it come along.
        final Configuration configuration = ModelFixture.configuration(CacheContext.getInstance().furnitureLoader()
            .findByIds(Collections.singletonList(7L)).blockingFirst());
        final List<Accessory> accessories = CacheContext.getInstance().accessoryLoader().loadAccessories(configuration);
        assertEquals(2, accessories.size());
        assertEquals("Leg", accessories.get(0).name());
        // The root accessory is on level 1 and targets its location id, "leg", for 3D.
        assertEquals(1, accessories.get(0).relationship().location().level);
        assertEquals("leg", accessories.get(0).relationship().location().targetsFor3D.get(0));
        // The knob's location points to accessory 50 as its parent and sits one level lower, on
        // level 2.
        assertEquals(50, accessories.get(1).relationship().location().parentId);
        assertEquals(2, accessories.get(1).relationship().location().level);
        // The parts that come with the leg are emitted through the emitter. The list of ids passed
        // is empty, and the result is typed as Object, hence the cast.
        final List<Object> comingWithLeg = Flowable.create(emitter -> CacheContext.parts().loadComplementaryParts(
            accessories.get(0), configuration, Collections.<Long>emptyList(), emitter), BackpressureStrategy.BUFFER)
            .toList().blockingGet();
        assertEquals("Knob", ((Accessory) comingWithLeg.get(0)).name());
        // The accessories database is opened before hasAccessories queries it.
        CacheContext.accessories().database.open();
        assertTrue(CacheContext.accessories().hasAccessories(7));
        assertFalse(CacheContext.accessories().hasAccessories(8));
        // An assembly link ties assembly 5 at location 40 to accessory 50.
        sync(cache, CacheTable.ASSEMBLY_LINKS, json("id", 1, "accessorization_assembly_id", 5,
            "accessorization_location_id", 40, "accessory_id", 50));
        // Assembly 5 has accessories, so its config is MULTIPLE_ACCESSORIES; assembly 6 has no
        // links, so it gets NO_CONFIG.
        assertEquals(AccessoryConfig.MULTIPLE_ACCESSORIES, CacheContext.accessoryConfigs().configFor(5));
        assertEquals(AccessoryConfig.NO_CONFIG, CacheContext.accessoryConfigs().configFor(6));
    }
}
