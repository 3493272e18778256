/*
 * Sets up the static Model for tests with stub platform parts and builds small linked objects: a
 * catalog, a furniture in it, a configuration on a fixed structure, and shades or accessories
 * placed on that structure. The tests call initModel before any builder. Data flows from catalog
 * to furniture to configuration, and shade and accessory resolve their relationship through the
 * configuration and then register themselves on it. The static root is the one piece of shared
 * state; initModel writes it and the file stub reads it whenever a directory is asked for.
 */
package com.talrerel.osmose.core.model;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.files.BaseFileApp;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Zone;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Test host of the model: the platform parts Model.initialize is given (text, prices, files) and
 * a small catalog: a sofa on a structure with a zone "fabric" and a location "leg".
 */
public final class ModelFixture {

    /**
     * Every furniture built here gets these dressing and assembly ids; ConfigurationTest expects
     * ASSEMBLY_ID back as the containerId of a resolved accessory location.
     */
    public static final long DRESSING_ID = 5;
    public static final long ASSEMBLY_ID = 6;

    /**
     * Static and shared by all tests in the JVM; each initModel call replaces it with that test's
     * folder.
     */
    public static File root;

    private ModelFixture() {
    }

    /** Prices read "12.50 EUR", texts are their key, bold text is wrapped in <b>. */
    public static void initModel(final File rootDirectory) {
        // The file stub below reads root at call time, so assigning it here points every directory
        // lookup at the current test's folder.
        root = rootDirectory;
        Model.initialize(new ModelApp() {
            // Currency and price coefficient come straight from the catalog, so the catalog built
            // below yields "EUR".
            @Override public String correctedCurrency(Catalog catalog) { return catalog.safeCurrency(); }
            @Override public BigDecimal correctedPriceCoefficient(Catalog catalog) { return BigDecimal.valueOf(catalog.defaultPriceCoefficient()); }
            // Money text is the plain number, a space and the currency, so 165.0 in catalog "Main"
            // reads "165.0 EUR".
            @Override public String ecotaxAsStringWithMoneySymbol(Catalog catalog, BigDecimal rate) { return rate.toPlainString() + " " + catalog.safeCurrency(); }
            @Override public String priceAsStringWithMoneySymbol(Catalog catalog, BigDecimal price) { return price.toPlainString() + " " + catalog.safeCurrency(); }
            @Override public ProjectSorting projectSorting() { return ProjectSorting.NAME; }
            // The format type is ignored; any input comes back wrapped in <b> and </b>.
            @Override public String formatText(FormatType type, String input) { return "<b>" + input + "</b>"; }
            // Texts are their enum constant's name, which lets tests assert on keys such as
            // "RECAP_ACCESSORY_HEADER".
            @Override public String text(Strings code) { return code.name(); }
        }, new BaseFileApp(rootDirectory) {
            // A directory type maps to its lowercased name under root; RecapAndExportTest expects
            // export folders under root/downloads.
            @Override public String externalDirectoryFor(ExternalDirectoryType type) { return new File(root, type.name().toLowerCase()).getAbsolutePath(); }
            // No network call is made; the url and target path are handed to writeStringToFile.
            @Override public void download(String url, String filePath) throws java.io.IOException { writeStringToFile(filePath, url); }
            // There is no file cache to clear, so this does nothing.
            @Override public void clearFileCache() { }
        }, new ControllerInterface() {
            // No main catalog is offered; callers receive null.
            @Override public Catalog mainCatalog() { return null; }
            // No shade or accessory config exists for any id.
            @Override public ShadeConfig shadeConfigFor(long id) { return ShadeConfig.NO_CONFIG; }
            @Override public AccessoryConfig accessoryConfigFor(long id, Optional<Long> itemId) { return AccessoryConfig.NO_CONFIG; }
        });
    }

    /**
     * The first slot fills optionString1 and the second optionNumber1; extra slots are ignored and
     * none leaves both unset. OptionManagerTest passes rules such as
     * "furniture_reference:starts_with".
     */
    public static Catalog catalog(final String... optionSlots) {
        final Catalog.CatalogTempData data = new Catalog.CatalogTempData();
        data.id = 1;
        data.name = "Main";
        data.currency = "EUR";
        if (optionSlots.length > 0) data.optionString1 = Optional.of(optionSlots[0]);
        if (optionSlots.length > 1) data.optionNumber1 = Optional.of(optionSlots[1]);
        return new Catalog(data);
    }

    /**
     * The price text is parsed with new BigDecimal, so it must be a valid decimal or a
     * NumberFormatException is thrown; the name becomes "Sofa " plus the id.
     */
    public static Furniture furniture(final Catalog catalog, final long id, final String reference, final String price) {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        // initAsEmpty runs before the assignments, so the fields set below are the ones that
        // remain.
        data.initAsEmpty();
        data.id = id;
        data.name = "Sofa " + id;
        data.catalog = catalog;
        data.reference = reference;
        data.price = Optional.of(new BigDecimal(price));
        data.displayPrice = true;
        data.dressingId = Optional.of(DRESSING_ID);
        data.assemblyId = Optional.of(ASSEMBLY_ID);
        return new Furniture(data);
    }

    /** A configuration of the furniture on a structure with the zone 30 ("fabric") and location 40 ("leg"). */
    @SuppressWarnings("unchecked")
    public static Configuration configuration(final Furniture furniture) {
        // Id 20 and reference "STRUCT" are fixed; RecapAndExportTest expects the export file
        // "__STRUCT.txt" from this reference.
        final Structure.StructureTempData data = new Structure.StructureTempData();
        data.initAsEmpty();
        data.id = 20;
        data.reference = "STRUCT";
        final Structure structure = new Structure(data);
        ((Map<Long, BaseTarget>) structure.targets(Modifiable.ModifiableType.SHADES)).put(30L, zone(furniture.catalog(), 30, "fabric"));
        ((Map<Long, BaseTarget>) structure.targets(Modifiable.ModifiableType.ACCESSORIES)).put(40L, location(furniture.catalog(), 40, "leg"));
        // The furniture is set before the structure, and the fixture always follows that order.
        final Configuration configuration = new Configuration();
        configuration.setFurniture(furniture);
        configuration.setStructure(structure);
        return configuration;
    }

    /**
     * The zone's name and its single material id are both materialId, which is also the raw
     * location shades use, e.g. "fabric".
     */
    public static Zone zone(final Catalog catalog, final long id, final String materialId) {
        final Zone.ZoneTempData data = new Zone.ZoneTempData();
        data.id = id;
        data.name = materialId;
        data.catalog = catalog;
        data.overridable = true;
        data.guidance = Optional.absent();
        data.materialIds = Collections.singletonList(materialId);
        return new Zone(data);
    }

    /**
     * The name and internalId are the given text, but the tags are always just "leg", so a
     * location built as "leg2" also carries the leg tag.
     */
    public static AssemblyLocation location(final Catalog catalog, final long id, final String internalId) {
        final AssemblyLocation.LocationTempData data = new AssemblyLocation.LocationTempData();
        data.id = id;
        data.name = internalId;
        data.catalog = catalog;
        data.overridable = true;
        data.guidance = Optional.absent();
        data.zonesGuidance = Optional.absent();
        data.locationTab = Optional.absent();
        data.zonesTab = Optional.absent();
        data.internalId = internalId;
        data.tags = new AssemblyTags(Arrays.asList("leg"));
        return new AssemblyLocation(data);
    }

    /** An accessory placed on the structure at rawLocation, e.g. "leg". */
    public static Accessory accessory(final Configuration configuration, final long id, final String rawLocation, final String price) {
        // The relationship is resolved from rawLocation before construction; an unknown location
        // throws IllegalArgumentException, as ConfigurationTest shows for "leg|fabric".
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        data.initAsEmpty();
        data.id = id;
        data.name = "Leg " + id;
        data.reference = "LEG-" + id;
        data.price = Optional.of(new BigDecimal(price));
        data.relationship = configuration.rawLocationToPartInstance(Modifiable.ModifiableType.ACCESSORIES, rawLocation);
        final Accessory accessory = new Accessory(data);
        // Storing the accessory on the configuration is what makes it count in prices, recap and
        // export.
        configuration.storeDisplayedAccessory(accessory);
        return accessory;
    }

    /** A shade sold by units of unitSurface, on a zone of the given surface, at rawLocation, e.g. "fabric". */
    public static Shade shade(final Configuration configuration, final long id, final String rawLocation,
                              final String price, final String unitSurface, final String surface) {
        // The unit is always "m". The quantity comes from surfaceToFill over unitSurface:
        // ConfigurationPricesTest expects 3.5 over 1 to give 4 units.
        final Shade.ShadeTempData data = new Shade.ShadeTempData();
        data.initAsEmpty();
        data.id = id;
        data.name = "Velvet " + id;
        data.reference = "VEL-" + id;
        data.price = Optional.of(new BigDecimal(price));
        data.unit = Optional.of("m");
        data.unitSurface = Optional.of(new BigDecimal(unitSurface));
        data.surfaceToFill = Optional.of(new BigDecimal(surface));
        data.relationship = configuration.rawLocationToPartInstance(Modifiable.ModifiableType.SHADES, rawLocation);
        final Shade shade = new Shade(data);
        configuration.storeDisplayedShade(shade);
        return shade;
    }
}
