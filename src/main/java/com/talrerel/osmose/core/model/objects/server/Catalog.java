/*
 * Builds a catalog from a CatalogTempData that is filled first. The constructor copies the plain
 * fields, turns the ten raw option strings into an OptionConfiguration and builds the parametric
 * and sorting settings from the nested temp data. After construction, only the background photo
 * and the symbols font URL can change. Identity rests on the id alone: equals and hashCode ignore
 * every other field. OptionConfiguration parses each "content:operator" slot into typed enums and
 * keeps null for an unused slot, so slot numbers 1 to 5 index straight into its lists.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableWithKeys;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A catalog and its settings: sorting per item kind, datasheet tabs, photo styles, currency and the
 * option slots its items' options are selected by.
 */
public class Catalog implements Serializable, PhotoableWithKeys {

    /**
     * Absent until setPhoto is called. The catalog background is the only key that photoKeys
     * reports.
     */
    private Optional<Photo> catalogBackground = Optional.absent();

    private final long id;
    private final String name;
    private final String shortName;
    private final String description;
    private final List<FurnitureDescTabs.ServerTabs> furnitureDescriptionTabs;
    private final Mode3d visualizationMode;
    private final Optional<Long> companyId;
    private final PhotoStyle catalogThumbnailPhotoStyle;
    private final PhotoStyle categoryPhotoStyle;
    private final PhotoStyle partsPhotoStyle;
    private final String xDimensionName;
    private final String yDimensionName;
    private final String zDimensionName;
    private final String currency;
    private final long primaryCategoryId;
    private final long secondaryCategoryId;
    private final boolean displayDatasheet;
    private final boolean displayExtendedCells;
    private final double defaultPriceCoefficient;
    private final OptionConfiguration optionConfiguration;
    private final ParametricConfiguration parametricConfiguration;
    private final ItemSorting sorting;
    /**
     * Not taken from the temp data, so it stays absent until setSymbolsFontUrl is called.
     */
    private Optional<String> symbolsFontUrl = Optional.absent();

    public Catalog(final CatalogTempData data) {
        id = data.id;
        name = data.name;
        shortName = data.shortName;
        description = data.description;
        furnitureDescriptionTabs = data.furnitureDescriptionTabs;
        visualizationMode = data.visualizationMode;
        companyId = data.companyId;
        catalogThumbnailPhotoStyle = data.catalogThumbnailPhotoStyle;
        categoryPhotoStyle = data.categoryPhotoStyle;
        partsPhotoStyle = data.partsPhotoStyle;
        xDimensionName = data.xDimensionName;
        yDimensionName = data.yDimensionName;
        zDimensionName = data.zDimensionName;
        currency = data.currency;
        primaryCategoryId = data.primaryCategoryId;
        secondaryCategoryId = data.secondaryCategoryId;
        displayDatasheet = data.displayDatasheet;
        displayExtendedCells = data.displayExtendedCells;
        defaultPriceCoefficient = data.defaultPriceCoefficient;
        // Both lists keep the slots in order 1 to 5, so index i-1 holds slot i. A malformed slot
        // string or an unknown enum name throws IllegalArgumentException here, and then no catalog
        // is built.
        optionConfiguration = new OptionConfiguration(
            Lists.newArrayList(data.optionString1, data.optionString2, data.optionString3, data.optionString4, data.optionString5),
            Lists.newArrayList(data.optionNumber1, data.optionNumber2, data.optionNumber3, data.optionNumber4, data.optionNumber5));
        parametricConfiguration = new ParametricConfiguration(data.parametricTempData, null);
        // sortingTempData is created with the temp data and set to its empty state by initAsEmpty.
        // A catalog whose data never filled it still gets an ItemSorting.
        sorting = new ItemSorting(data.sortingTempData);
    }

    public long getId() {
        return id;
    }

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        // Identifies the catalog as a fileable by pairing the catalog file type with its id.
        return new Pair<>(FileableType.FILEABLE_TYPE_CATALOG, id);
    }

    @Override
    public Collection<FileType> photoKeys() {
        return Lists.newArrayList(FileType.CATALOG_BACKGROUND);
    }

    @Override
    public void setPhoto(FileType key, Optional<Photo> photo) {
        // The key is not checked: any photo passed here becomes the background, whatever key it
        // comes with.
        catalogBackground = photo;
    }

    public Optional<Photo> getCatalogBackground() {
        return catalogBackground;
    }

    public String name() {
        return name;
    }

    public String shortName() {
        return shortName;
    }

    public String description() {
        return description;
    }

    public Collection<FurnitureDescTabs.ServerTabs> getFurnitureDescriptionTabs() {
        return furnitureDescriptionTabs;
    }

    public Mode3d getVisualizationMode() {
        return visualizationMode;
    }

    public Optional<Long> companyId() {
        return companyId;
    }

    public PhotoStyle catalogThumbnailPhotoStyle() {
        return catalogThumbnailPhotoStyle;
    }

    public PhotoStyle categoryPhotoStyle() {
        return categoryPhotoStyle;
    }

    public PhotoStyle partsPhotoStyle() {
        return partsPhotoStyle;
    }

    public String xDimensionName() {
        return xDimensionName;
    }

    public String yDimensionName() {
        return yDimensionName;
    }

    public String zDimensionName() {
        return zDimensionName;
    }

    public String currency() {
        return currency;
    }

    /** The currency, or an empty string when the catalog has none. */
    public String safeCurrency() {
        return currency == null ? "" : currency;
    }

    public boolean hasPrimaryBinding() {
        // A binding exists only for a positive category id; 0 or a negative id means none.
        return primaryCategoryId > 0;
    }

    public long primaryBinding() {
        return primaryCategoryId;
    }

    public long secondaryBinding() {
        return secondaryCategoryId;
    }

    public boolean datasheet() {
        return displayDatasheet;
    }

    public boolean displayExtendedCells() {
        return displayExtendedCells;
    }

    public double defaultPriceCoefficient() {
        return defaultPriceCoefficient;
    }

    public ItemSorting sorting() {
        return sorting;
    }

    public OptionConfiguration optionConfiguration() {
        return optionConfiguration;
    }

    public ParametricConfiguration parametricConfiguration() {
        return parametricConfiguration;
    }

    public Optional<String> symbolsFontUrl() {
        return symbolsFontUrl;
    }

    public void setSymbolsFontUrl(final Optional<String> symbolsFontUrl) {
        this.symbolsFontUrl = symbolsFontUrl;
    }

    @Override
    public boolean equals(final Object other) {
        // Two catalogs are equal when their ids match, whatever their names, settings or photos.
        // hashCode uses only the id, so equal catalogs share a hash.
        return other instanceof Catalog && ((Catalog) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * What each of the five string and five number option slots compares, and how. A slot is
     * configured by a string "content:operator" in lower case, such as "furniture_reference:starts_with"
     * or "door_height:less_or_equals"; an absent or empty one leaves the slot unused.
     */
    public static final class OptionConfiguration implements Serializable {

        /**
         * One entry per slot in order, null where the slot is unused. numbers works the same way.
         */
        private final List<StringFieldConfiguration> strings = Lists.newArrayList();
        private final List<NumberFieldConfiguration> numbers = Lists.newArrayList();

        /**
         * Each list gets exactly one entry per slot passed in, and the Catalog constructor passes
         * five of each.
         */
        OptionConfiguration(final List<Optional<String>> stringSlots, final List<Optional<String>> numberSlots) {
            for (final Optional<String> slot : stringSlots) {
                final String[] parts = parse(slot);
                // For example, "furniture_reference:starts_with" is parsed to
                // {"FURNITURE_REFERENCE", "STARTS_WITH"}, which gives
                // StringContent.FURNITURE_REFERENCE and Operator.STARTS_WITH. A name that matches
                // no constant makes valueOf throw.
                strings.add(parts == null ? null
                    : new StringFieldConfiguration(StringContent.valueOf(parts[0]), Operator.valueOf(parts[1])));
            }
            for (final Optional<String> slot : numberSlots) {
                final String[] parts = parse(slot);
                // For example, "door_width:equals" gives NumberContent.DOOR_WIDTH and
                // Operator.EQUALS. A string content such as "furniture_reference" in a number slot
                // matches no NumberContent and throws.
                numbers.add(parts == null ? null
                    : new NumberFieldConfiguration(NumberContent.valueOf(parts[0]), Operator.valueOf(parts[1])));
            }
        }

        private static String[] parse(final Optional<String> slot) {
            // A null, absent or blank slot gives null, which the constructor stores as an unused
            // slot.
            if (slot == null || !slot.isPresent() || slot.get().trim().isEmpty()) {
                return null;
            }
            // Upper-casing lets the lower-case configuration match the enum names. Only the whole
            // string is trimmed, so a space around the colon stays in a part and makes valueOf
            // fail.
            final String[] parts = slot.get().trim().toUpperCase().split(":");
            // A string with no colon, or with more than one, throws here. "a:b:c" splits into
            // three parts and "a:" into one, because split drops trailing empty strings.
            if (parts.length != 2) {
                throw new IllegalArgumentException("Unsupported option slot : " + slot.get());
            }
            return parts;
        }

        /** @param slot from 1 to 5; null when the slot is unused. */
        public StringFieldConfiguration stringConfiguration(final int slot) {
            // Slot 1 maps to index 0. A slot number outside the list's range throws
            // IndexOutOfBoundsException; it does not return null.
            return strings.get(slot - 1);
        }

        /** @param slot from 1 to 5; null when the slot is unused. */
        public NumberFieldConfiguration numberConfiguration(final int slot) {
            return numbers.get(slot - 1);
        }

        public enum StringContent {FURNITURE_REFERENCE, SHADE_CATEGORIES, STRUCTURE_SHADE_CATEGORIES}

        public enum NumberContent {DOOR_HEIGHT, DOOR_WIDTH}

        public enum Operator {
            EQUALS, LESS_OR_EQUALS, MORE_OR_EQUALS, STARTS_WITH;

            /** True for the operators that only compare values. */
            public boolean isClassic() {
                // EQUALS, LESS_OR_EQUALS and MORE_OR_EQUALS are classic; STARTS_WITH is the only
                // one that is not.
                return this != STARTS_WITH;
            }
        }

        public static final class StringFieldConfiguration implements Serializable {
            public final StringContent stringContent;
            public final Operator operator;

            public StringFieldConfiguration(final StringContent stringContent, final Operator operator) {
                this.stringContent = stringContent;
                this.operator = operator;
            }
        }

        public static final class NumberFieldConfiguration implements Serializable {
            public final NumberContent numberContent;
            public final Operator operator;

            public NumberFieldConfiguration(final NumberContent numberContent, final Operator operator) {
                this.numberContent = numberContent;
                this.operator = operator;
            }
        }
    }

    /**
     * Filled by the catalog cache before the catalog is built.
     */
    public static class CatalogTempData {
        public long id;
        public String name;
        public String shortName;
        public String description;
        public List<FurnitureDescTabs.ServerTabs> furnitureDescriptionTabs = Lists.newArrayList();
        public Mode3d visualizationMode;
        public Optional<Long> companyId = Optional.absent();
        public PhotoStyle catalogThumbnailPhotoStyle;
        public PhotoStyle categoryPhotoStyle;
        public PhotoStyle partsPhotoStyle;
        public String xDimensionName;
        public String yDimensionName;
        public String zDimensionName;
        public String currency;
        public long primaryCategoryId;
        public long secondaryCategoryId;
        public boolean displayDatasheet;
        public boolean displayExtendedCells;
        /**
         * Defaults to 1 when the data sets no coefficient.
         */
        public double defaultPriceCoefficient = 1d;
        /**
         * Every option slot defaults to absent, which OptionConfiguration stores as an unused
         * slot.
         */
        public Optional<String> optionString1 = Optional.absent();
        public Optional<String> optionString2 = Optional.absent();
        public Optional<String> optionString3 = Optional.absent();
        public Optional<String> optionString4 = Optional.absent();
        public Optional<String> optionString5 = Optional.absent();
        public Optional<String> optionNumber1 = Optional.absent();
        public Optional<String> optionNumber2 = Optional.absent();
        public Optional<String> optionNumber3 = Optional.absent();
        public Optional<String> optionNumber4 = Optional.absent();
        public Optional<String> optionNumber5 = Optional.absent();
        /**
         * Final and created along with the temp data, so the nested data is filled in place and
         * never replaced.
         */
        public final ParametricConfiguration.ParametricTempData parametricTempData =
            new ParametricConfiguration.ParametricTempData();
        public final ItemSorting.ItemSortingTempData sortingTempData = new ItemSorting.ItemSortingTempData();

        /**
         * Puts the sorting data in its empty state before anything else fills the temp data.
         */
        public CatalogTempData() {
            sortingTempData.initAsEmpty();
        }
    }
}
