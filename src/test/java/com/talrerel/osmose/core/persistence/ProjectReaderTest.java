/*
 * Checks that a project written in the app's export JSON reads back through the project reader
 * against the catalog cache. Before each test, openCatalog opens a fresh cache and initializes
 * Model with a controller whose shade configs come from the cache's theme loader. syncSofa fills
 * that cache with one sofa. save copies the project, strips its ids and writes it under a version
 * 1 header. read parses the JSON and runs the project reader over the parsed tree. The first test
 * round-trips a sofa with a chosen shade and a placement, and the second reads hand-written JSON
 * naming a furniture the cache lacks.
 */
package com.talrerel.osmose.core.persistence;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.configurator2.parsing.json.JsonTreeSource;
import com.talrerel.osmose.core.app.engine.io.project.ProjectDto;
import com.talrerel.osmose.core.app.engine.io.project.ProjectSerializer;
import com.talrerel.osmose.core.app.engine.io.project.SerializationContext;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.core.e.json.JsonNode;
import com.talrerel.osmose.core.e.json.JsonParser;
import com.talrerel.osmose.core.e.json.JsonWriter;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Zone;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A project file, written as the app saves it, read back against the catalog cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectReaderTest {

    /**
     * Opened fresh by openCatalog for every test; only the round-trip test syncs the sofa into it,
     * so the unknown-furniture test reads against a cache holding nothing synced.
     */
    private DatabaseCache cache;

    /**
     * A sofa (dressing 5, assembly 6) whose structure has the zone "fabric" and the location "leg",
     * with a default leg accessory and a theme putting shade 60 on the fabric, where shade 61 fits too.
     */
    private static void syncSofa(final DatabaseCache cache) {
        // Company 1 owns catalog 1, and the category, structure, accessory and both shades below
        // all point at catalog_id 1.
        sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D", "display_price", true));
        sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Sofas", "catalog_id", 1));
        // The legacy accessory query matches a place's target against the accessory's own id, and no
        // accessory config uses the assembly system, so the leg accessory carries its location's id, 40.
        sync(cache, CacheTable.FURNITURES, json("id", 7, "name", "Sofa", "reference", "SOFA", "price", 10,
            "structure_id", 1, "dressing_id", 5, "accessorization_assembly_id", 6, "categories", Arrays.asList(2.0),
            "accessory_links", Arrays.asList(CatalogFixture.object("id", 1, "parent_id", -1, "furniture_id", 7,
                "accessory_id", 40, "location_id", "leg", "is_default", true))));
        sync(cache, CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        sync(cache, CacheTable.ACCESSORIES, json("id", 40, "name", "Leg", "reference", "LEG", "price", 2, "catalog_id", 1));
        // Structure 1 gets two documents: 100 of type model, which zone 30 is linked to, and 101
        // of type anchor, which location 40 is linked to further down.
        sync(cache, CacheTable.DOCUMENTS,
            json("id", 100, "type", "model", "fileable_type", "structure", "fileable_id", 1, "file_url", "http://h/frame.g3db"),
            json("id", 101, "type", "anchor", "fileable_type", "structure", "fileable_id", 1, "file_url", "http://h/frame.anchors"));
        // The zone's material id "fabric" is the raw location the round-trip test expects for the
        // shade part.
        sync(cache, CacheTable.ZONES, json("id", 30, "name", "Fabric", "material_ids", Arrays.asList("fabric")));
        sync(cache, CacheTable.ZONE_LINKS, json("id", 1, "document_id", 100, "zone_id", 30));
        sync(cache, CacheTable.DRESSING_CONFIGURATION, json("id", 1, "dressing_id", 5, "zone_id", 30));
        // Both shade links allow a shade on zone 30 for dressing 5, so 61 can be looked up for the
        // sofa even though the theme picks 60.
        sync(cache, CacheTable.DRESSING_SHADE_LINKS,
            json("id", 1, "dressing_id", 5, "zone_id", 30, "shade_id", 60),
            json("id", 2, "dressing_id", 5, "zone_id", 30, "shade_id", 61));
        sync(cache, CacheTable.SHADES,
            json("id", 60, "name", "Blue velvet", "price", 3, "catalog_id", 1),
            json("id", 61, "name", "Red velvet", "price", 4, "catalog_id", 1));
        // Theme 3 is the dressing's default, and its link below puts shade 60 on zone 30; reading
        // back 61 therefore shows the saved choice, not this theme.
        sync(cache, CacheTable.THEMES, json("id", 3, "name", "Blue", "reference", "BLUE", "is_default", true,
            "dressing_id", 5, "position", 1));
        sync(cache, CacheTable.THEME_LINKS, json("id", 1, "theme_id", 3, "zone_id", 30, "shade_id", 60));
        // The internal_id "leg" matches the accessory link's location_id "leg", and is the raw
        // location expected for the accessory after reading back.
        sync(cache, CacheTable.ASSEMBLY_LOCATIONS, json("id", 40, "name", "Leg", "internal_id", "leg", "tags", Arrays.asList("leg")));
        // Assembly 6 ties location 40 to accessory 40; the configuration row below also names
        // location 40 for the same assembly.
        sync(cache, CacheTable.ASSEMBLY_LINKS, json("id", 1, "accessorization_assembly_id", 6,
            "accessorization_location_id", 40, "accessory_id", 40));
        sync(cache, CacheTable.ASSEMBLY_CONFIGURATIONS, json("id", 1, "accessorization_assembly_id", 6,
            "accessorization_location_id", 40));
        sync(cache, CacheTable.ASSEMBLY_LOCATION_LINKS, json("id", 1, "accessorization_location_id", 40, "document_id", 101));
    }

    /**
     * Runs before each test, so every test starts from a newly opened cache and a newly
     * initialized Model.
     */
    @Before public void openCatalog() {
        cache = CatalogFixture.open();
        // The shade config the app's controller answers: the dressing's, from its themes.
        Model.initialize(Model.instance(), Model.files(), new ControllerInterface() {
            @Override public Catalog mainCatalog() { return null; }
            @Override public ShadeConfig shadeConfigFor(long id) { return CacheContext.instance().themeLoader().getShadeConfig(id); }
            // Every accessory lookup answers NO_CONFIG, and mainCatalog answers null; only the
            // shade config comes from the cache.
            @Override public AccessoryConfig accessoryConfigFor(long id, Optional<Long> itemId) { return AccessoryConfig.NO_CONFIG; }
        });
    }

    /** Saved as ScriptController.saveProject writes it, the project reads back with its furniture, placement and chosen parts, not the defaults. */
    @Test public void readsBackASavedProject() {
        // The sofa rows must be in the cache before the configuration is loaded from it on the
        // next line.
        syncSofa(cache);
        // The loader's emitter is wrapped in a buffered Flowable, and blockingFirst waits for the
        // first configuration it emits for furniture 7.
        final Configuration sofa = Flowable.<Configuration>create(emitter -> ConfigurationLoader.emitConfiguration(
            CacheContext.getInstance().configurations(), 7, Optional.absent(), emitter), BackpressureStrategy.BUFFER)
            .blockingFirst();
        // Zone 30 is the only zone synced, so the first SHADES target of the structure is the
        // "fabric" zone.
        final Zone fabric = sofa.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES).get(0);
        // Shade 61 is allowed by the second dressing shade link; Optional.get throws if the lookup
        // comes back absent, which fails the test early.
        sofa.storeDisplayedShade(CacheContext.getInstance().accessoryPriceLoader().findStructureShade(sofa, fabric, 61).get());
        // The placement is compared with equals after reading back, so any field the writer drops
        // fails the test.
        sofa.setTransformations(new Placement(new Vector3f(1, 2, 3), new Color2(0, 0.5f, 0, 0.5f)));
        final Project project = new Project();
        project.setName("Living \"room\"");
        project.addConfiguration(sofa);
        project.prepareConfigurationsToAdd(project.allConfigurations());

        // The save output goes straight into read; the first project of the list is the saved one.
        final Project read = read(save(project)).get(0);

        assertEquals("Living \"room\"", read.name());
        final Configuration configuration = read.allConfigurations().iterator().next();
        assertEquals(7, configuration.furniture().id());
        // The instance id must survive, even though save calls removeAllIds on the copy it writes.
        assertEquals(sofa.instanceId(), configuration.instanceId());
        assertEquals(sofa.transformations(), configuration.transformations());
        assertEquals(1, configuration.accessories().size());
        // Accessory 40, which also carries its location's id as described in syncSofa.
        assertEquals(40, configuration.accessories().values().iterator().next().id());
        // Maps the accessory's part key back to its raw location, the location's internal_id
        // "leg".
        assertEquals("leg", rawLocation(configuration, Modifiable.ModifiableType.ACCESSORIES));
        assertEquals(1, configuration.shades().size());
        // 61 and not the theme's 60, so the stored shade wins over the default theme.
        assertEquals(61, configuration.shades().values().iterator().next().id());
        assertEquals("fabric", rawLocation(configuration, Modifiable.ModifiableType.SHADES));
    }

    /** A furniture that is no longer in the catalog is left out of the project, as a saved one is dropped. */
    @Test public void leavesOutAConfigurationOfAnUnknownFurniture() {
        // Version 1 header as save writes it; furniture 99 was never synced, and the placement
        // gives seven numbers.
        final List<Project> projects = read("{\"project_export_version\":1,\"project\":{\"name\":\"Old\","
            + "\"configurations\":[{\"instance_id\":0,\"furniture_id\":99,\"placement\":[0,0,0,0,0,0,1]}]}}");
        // The project itself is kept with its name; only its configuration is left out.
        assertEquals("Old", projects.get(0).name());
        assertTrue(projects.get(0).allConfigurations().isEmpty());
    }

    /**
     * Writes the project the way the app saves it and returns the JSON text.
     */
    private static String save(final Project project) {
        // The ids are removed from the copy, and the copy is what gets written.
        final Project copy = project.copy();
        copy.removeAllIds();
        final JsonWriter writer = new JsonWriter();
        // The version field comes first, then the project object serialized through ProjectDto and
        // ProjectSerializer.
        writer.putInteger("project_export_version", 1);
        writer.putObject("project", new ProjectDto(copy).data, new ProjectSerializer(new SerializationContext()));
        // Closes the root object, so the buffer holds a whole JSON document.
        writer.endObject();
        return writer.buffer.toString();
    }

    /**
     * Parses the JSON into a tree and opens a CacheContext over it, whose project reader returns
     * every project found.
     */
    private static List<Project> read(final String json) {
        final JsonNode tree = JsonParser.parse(json);
        return CacheContext.open(new JsonTreeSource(tree)).projectReader()
            .readProjects(Optional.absent(), false, Optional.absent());
    }

    /**
     * Takes the first part key of the shades map for SHADES, or of the accessories map for any
     * other type; both maps hold one entry in these tests, as the size checks before each call
     * assert.
     */
    private static String rawLocation(final Configuration configuration, final Modifiable.ModifiableType type) {
        return configuration.partInstanceToRawLocation(type, (type == Modifiable.ModifiableType.SHADES
            ? configuration.shades() : configuration.accessories()).keySet().iterator().next());
    }
}
