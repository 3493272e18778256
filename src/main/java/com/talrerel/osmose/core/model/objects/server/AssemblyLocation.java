/*
 * Describes an assembly location, a target on a furniture assembly that accessories can attach to.
 * It carries an internal id, tags, optional guidance and tab labels, and an auto-add flag, all
 * copied once from LocationTempData. The internal id drives keyword matching and the static
 * filterOverridableTargets lookup. The tags are what AssemblyMaleLocation compares to decide
 * compatibility.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AssemblyLocation extends BaseTarget {

    private final Optional<String> zonesGuidance;
    private final Optional<String> locationTab;
    private final Optional<String> zonesTab;
    private final String internalId;
    private final boolean autoAddOnTheme;
    private final AssemblyTags tags;

    public AssemblyLocation(final LocationTempData tempData) {
        super(tempData);
        zonesGuidance = tempData.zonesGuidance;
        locationTab = tempData.locationTab;
        zonesTab = tempData.zonesTab;
        internalId = tempData.internalId;
        autoAddOnTheme = tempData.autoAddOnTheme;
        tags = tempData.tags;
    }

    public final Optional<String> zonesGuidance() {
        return zonesGuidance;
    }

    public final Optional<String> locationTab() {
        return locationTab;
    }

    public final Optional<String> zonesTab() {
        return zonesTab;
    }

    public final String internalId() {
        return internalId;
    }

    public final boolean autoAddOnTheme() {
        return autoAddOnTheme;
    }

    public final AssemblyTags tags() {
        return tags;
    }

    @Override public boolean matches(final List<String> keywords) {
        // Matches only when the keyword list holds the exact internal id; no other field is
        // searched.
        return keywords.contains(internalId);
    }

    @Override protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.assemblyLocations;
    }

    @Override public String toString() {
        return super.toString() + " Internal id : " + internalId;
    }

    // Maps each location id to the target whose compatibility key matches the location's internal id,
    // or to null when no target matches.
    public static Map<Long, PartInstance.PartTarget> filterOverridableTargets(final Collection<AssemblyLocation> locations,
                                                                              final Collection<PartInstance.PartTarget> targets
    ) {
        final Map<Long, PartInstance.PartTarget> resultTargets = Maps.newHashMap();

        // Keyed by each target's compatibility key; if two targets share a key, the later one in
        // iteration order wins.
        final Map<String, PartInstance.PartTarget> compatibilityAsTargets = Maps.newHashMapWithExpectedSize(targets.size());
        for (final PartInstance.PartTarget target : targets) {
            compatibilityAsTargets.put(target.targetForCompatibility(), target);
        }

        for (final AssemblyLocation location : locations) {
            // For targets with keys A and B, and locations 10 and 11 with internal ids A and C,
            // the result maps 10 to target A and 11 to null.
            final PartInstance.PartTarget foundTarget = compatibilityAsTargets.get(location.internalId);
            resultTargets.put(location.id(), foundTarget);
        }

        return resultTargets;
    }

    /**
     * Mutable holder read once by the constructor.
     */
    public static final class LocationTempData extends TargetTempData {

        public Optional<String> zonesGuidance;
        public Optional<String> locationTab;
        public Optional<String> zonesTab;
        public String internalId;
        public boolean autoAddOnTheme;
        public AssemblyTags tags;
    }
}
