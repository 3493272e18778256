/*
 * Models an accessory part on a furniture assembly. It holds shade styles, surface, position and
 * volume-check data, plus two target maps: locations where further accessories attach and zones
 * where shades go. In containerId, targets, allTargets, filteredTargets and overridableTargets,
 * ACCESSORIES selects the assembly or locations, SHADES selects the dressing or zones, and any
 * other type gives an empty result. Instances are built from AccessoryTempData, and copy rebuilds
 * one by filling a new temp data from this object. bestCompatibleLocations combines the
 * per-attachment-point results of AssemblyMaleLocation to choose where the accessory would attach.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Accessory extends BasePart implements Modifiable {

    /**
     * Targets for child accessories keyed by id; returned for ACCESSORIES.
     */
    private final Map<Long, BaseTarget> locations = Maps.newHashMap();
    /**
     * Shade zones keyed by id; returned for SHADES and checked by hasShades.
     */
    private final Map<Long, BaseTarget> zones = Maps.newHashMap();
    /**
     * Attachment points of this accessory, each with its own tags; both location searches walk
     * them in list order.
     */
    private final List<AssemblyMaleLocation> maleLocations = Lists.newArrayList();
    private final BigDecimal surface;
    private final ShadeOpacityStyle shadeOpacityStyle;
    private final ShadeRotationStyle shadeRotationStyle;
    private final VolumeCheckerData volumeCheckerData;
    private final boolean hasIncrementalAnchorId;

    private final BigDecimal positionX;
    private final BigDecimal positionY;
    private final BigDecimal positionZ;

    public Accessory(final AccessoryTempData tempData) {
        super(tempData);
        surface = tempData.surface;
        shadeOpacityStyle = tempData.shadeOpacityStyle;
        shadeRotationStyle = tempData.shadeRotationStyle;
        volumeCheckerData = new VolumeCheckerData(tempData.volumeCheckerTempData);
        hasIncrementalAnchorId = tempData.hasIncrementalAnchorId;
        positionX = tempData.x;
        positionY = tempData.y;
        positionZ = tempData.z;
    }

    public final Accessory copy() {
        AccessoryTempData tempData = new AccessoryTempData();
        // Base fields come from fillTempData; the lines below add this class's own fields before
        // the copy is constructed.
        fillTempData(tempData);
        tempData.surface = surface;
        tempData.shadeOpacityStyle = shadeOpacityStyle;
        tempData.shadeRotationStyle = shadeRotationStyle;
        // The fresh temp data already owns an empty volume-checker holder, so this data is merged
        // into it rather than assigned.
        tempData.volumeCheckerTempData.mergeWith(volumeCheckerData);
        tempData.hasIncrementalAnchorId = hasIncrementalAnchorId;
        tempData.x = positionX;
        tempData.y = positionY;
        tempData.z = positionZ;

        Accessory accessory = new Accessory(tempData);
        copyExtraInfoIn(accessory);
        // Clearing before putAll leaves the copy with exactly this accessory's entries, whatever
        // copyExtraInfoIn put there. The maps are new but share the same target objects.
        accessory.locations.clear();
        accessory.locations.putAll(locations);
        accessory.zones.clear();
        accessory.zones.putAll(zones);
        accessory.maleLocations.clear();
        accessory.maleLocations.addAll(maleLocations);
        return accessory;
    }

    @Override public ModelType partType() {
        return ModelType.accessory;
    }

    public ShadeOpacityStyle shadeOpacityStyle() {
        return shadeOpacityStyle;
    }

    public ShadeRotationStyle shadeRotationStyle() {
        return shadeRotationStyle;
    }

    public boolean hasIncrementalAnchorId() {
        return hasIncrementalAnchorId;
    }

    public BigDecimal x() {
        return positionX;
    }

    public BigDecimal y() {
        return positionY;
    }

    public BigDecimal z() {
        return positionZ;
    }

    public boolean hasShades() {
        // True when at least one shade zone is overridable.
        return !overridableTargets(Modifiable.ModifiableType.SHADES).isEmpty();
    }

    public Optional<BigDecimal> surface() {
        // Absent when the temp data had no surface; initAsEmpty sets zero instead, so an empty
        // accessory reports a present zero.
        return Optional.fromNullable(surface);
    }

    public final VolumeCheckerData volumeCheckerData() {
        return volumeCheckerData;
    }

    @Override public Pair<FileableType, Long> getFileableInfo() {
        return new Pair<>(FileableType.FILEABLE_TYPE_ACCESSORY, id());
    }

    @Override public Collection<Zone> zones() {
        // Unchecked cast of the map's live values view: it reflects later changes to zones.
        return (Collection<Zone>) (Collection<?>) zones.values();
    }

    @Override public Optional<Long> containerId(final ModifiableType type) {
        final Optional<Long> containerId;
        // Without a configuration there is no furniture to ask, so every type gives absent.
        if (configuration() == null) {
            containerId = Optional.absent();
        } else {
            switch (type) {
                case ACCESSORIES:
                    containerId = configuration().furniture().assemblyId();
                    break;

                case SHADES:
                    containerId = configuration().furniture().getDressingId();
                    break;

                default:
                    containerId = Optional.absent();
                    break;
            }
        }
        return containerId;
    }

    @Override public Map<Long, ? super BaseTarget> targets(final ModifiableType type) {
        Map<Long, ? super BaseTarget> map;
        switch (type) {
            case ACCESSORIES:
                map = locations;
                break;

            case SHADES:
                map = zones;
                break;

            default:
                map = Collections.emptyMap();
        }
        return map;
    }

    @Override public <T extends BaseTarget> List<T> allTargets(final ModifiableType type) {
        Collection<T> collection;
        switch (type) {
            case ACCESSORIES:
                collection = (Collection<T>) locations.values();
                break;

            case SHADES:
                collection = (Collection<T>) zones.values();
                break;

            default:
                collection = Collections.emptyList();
        }
        // Copies into a new list, so callers can change the result without touching the maps.
        return new ArrayList<>(collection);
    }

    @Override public <T extends BaseTarget> Collection<T> filteredTargets(final ModifiableType type, final String... nameTerms) {
        Collection<T> collection;
        switch (type) {
            case ACCESSORIES:
                collection = (Collection<T>) BaseTarget.targets(locations, nameTerms);
                break;

            case SHADES:
                collection = (Collection<T>) BaseTarget.targets(zones, nameTerms);
                break;

            default:
                collection = Collections.emptyList();
        }
        return collection;
    }

    @Override public <T extends BaseTarget> Collection<T> overridableTargets(final ModifiableType type, final String... nameTerms) {
        Collection<T> collection;
        switch (type) {
            case ACCESSORIES:
                collection = (Collection<T>) BaseTarget.overridableTargets(locations, nameTerms);
                break;

            case SHADES:
                collection = (Collection<T>) BaseTarget.overridableTargets(zones, nameTerms);
                break;

            default:
                collection = Collections.emptyList();
        }
        return collection;
    }

    @Override public Optional<AssemblyLocation> parentLocation() {
        return parentTarget();
    }

    public final List<AssemblyMaleLocation> getMaleLocations() {
        return this.maleLocations;
    }

    /**
     * Based on similarity between {@link AssemblyLocation} tags, give the {@link AssemblyLocation}s where this {@link Accessory}
     * would be positioned on the furniture's {@link Assembly}.
     */
    public final List<AssemblyLocation> bestCompatibleLocations(final Collection<AssemblyLocation> availableLocations,
                                                                final Optional<AssemblyLocation> formerParent,
                                                                final boolean strict
    ) {
        // Holds the locations found at the best precision seen so far across attachment points.
        List<AssemblyLocation> limitedResult = Lists.newArrayList();
        double precision = 0d;
        for (final AssemblyMaleLocation maleLocation : maleLocations) {
            final Pair<List<AssemblyLocation>, Double> locationsAndPrecision = maleLocation.bestCompatibleLocations(availableLocations, formerParent);
            // An attachment point counts only if it found locations and matches or beats the
            // current precision; the first one with results is always taken.
            if (!locationsAndPrecision.first.isEmpty() && (limitedResult.isEmpty() || locationsAndPrecision.second >= precision)) {
                // Ties append, so a location matched by two attachment points can appear twice.
                if (Double.compare(locationsAndPrecision.second, precision) == 0) {
                    // We have the same precision for at least two different assembly males locations
                    // We consider that this accessory is compatible for all found locations.
                    limitedResult.addAll(locationsAndPrecision.first);
                } else {
                    // A strictly higher precision replaces the whole result with that attachment
                    // point's list.
                    limitedResult = locationsAndPrecision.first;
                    precision = locationsAndPrecision.second;
                }
            }
        }
        // Non-strict callers accept only a precision of exactly 1. Results at 0.8 are returned
        // when strict and give an empty list otherwise; a search without a former parent yields 1
        // from each attachment point that finds locations.
        if (strict || Double.compare(precision, 1d) == 0) {
            return limitedResult;
        }
        limitedResult.clear();
        return limitedResult;
    }

    public final List<AssemblyLocation> allCompatibleLocations(final Collection<AssemblyLocation> availableLocations) {
        // Concatenates each attachment point's matches in order without removing duplicates; the
        // capacity of two is only a starting size.
        final List<AssemblyLocation> limitedResult = Lists.newArrayListWithCapacity(2);
        for (final AssemblyMaleLocation maleLocation : maleLocations) {
            limitedResult.addAll(maleLocation.allCompatibleLocations(availableLocations));
        }
        return limitedResult;
    }

    @Override public boolean isUserVisible() {
        // Visibility comes from one global setting, so all accessories are shown or hidden in the
        // recap together.
        return ModelConfiguration.displayAccessoriesInRecap;
    }

    @Override protected ModifiableType modifiableType() {
        return ModifiableType.ACCESSORIES;
    }

    @Override protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.accessories;
    }

    @Override protected int compareRuntimeInfo(final BasePart that) {
        // Returning 0 means runtime information never breaks ties between accessories.
        return 0;
    }

    /**
     * Mutable holder from which the constructor copies every field; copy fills a fresh one from an
     * existing accessory.
     */
    public static class AccessoryTempData extends PartTempData {

        // Custom attributes
        public boolean hasIncrementalAnchorId;
        public ShadeOpacityStyle shadeOpacityStyle;
        public ShadeRotationStyle shadeRotationStyle;
        public BigDecimal surface;
        public BigDecimal x;
        public BigDecimal y;
        public BigDecimal z;

        // Volume checker related
        public final VolumeCheckerData.VolumeCheckerDataTempData volumeCheckerTempData = new VolumeCheckerData.VolumeCheckerDataTempData();

        @Override
        public final void initAsEmpty() {
            super.initAsEmpty();
            surface = BigDecimal.ZERO;
            shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
            shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
            hasIncrementalAnchorId = false;
        }
    }

    public static class Comparator implements java.util.Comparator<Accessory> {

        /**
         * Orders accessories by ascending level of their relationship location, so level 1 comes
         * before level 3; no other field is used.
         */
        @Override public int compare(final Accessory lhs, final Accessory rhs) {
            return Comparisons.compareNullable(Long.valueOf(lhs.relationship().location().level),
                    Long.valueOf(rhs.relationship().location().level));
        }
    }
}
