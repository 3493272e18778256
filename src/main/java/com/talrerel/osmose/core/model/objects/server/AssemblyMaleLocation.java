/*
 * Represents one attachment point of an accessory, identified by id and described by tags, and
 * finds the assembly locations it fits. allCompatibleLocations keeps overridable locations whose
 * tags are compatible with this one's. bestCompatibleLocations narrows those to the ones most
 * similar to a former parent. It returns them with that similarity so Accessory can compare
 * attachment points.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class AssemblyMaleLocation implements Serializable, Comparable<AssemblyMaleLocation> {

    private final long id;
    private final AssemblyTags tags;

    public AssemblyMaleLocation(final long id, final AssemblyTags tags) {
        this.id = id;
        this.tags = tags;
    }

    /** Based on similarity between {@link AssemblyLocation} tags, give the {@link AssemblyLocation}s where this {@link Accessory}
     * would be positioned on the furniture's {@link Assembly}.
     */
    public final Pair<List<AssemblyLocation>, Double> bestCompatibleLocations(final Collection<AssemblyLocation> entityLocations,
                                                                              final Optional<AssemblyLocation> formerParent
    ) {
        final List<AssemblyLocation> bestLocations = Lists.newArrayList();
        final List<AssemblyLocation> compatibleLocations = allCompatibleLocations(entityLocations);
        double currentBestPrecision = 0d;
        // Without a former parent, every compatible location is returned with precision 1.
        if (formerParent.isPresent()) {
            for (final AssemblyLocation femaleLocation : allCompatibleLocations(entityLocations)) {
                double locationPrecision = femaleLocation.tags().similarityWith(formerParent.get().tags());
                // Locations strictly less similar than the current best are skipped; the first
                // compatible location is always taken, whatever its similarity.
                if (!bestLocations.isEmpty() && !(locationPrecision >= currentBestPrecision)) {
                    // Lower precision than the current best
                    continue;
                }
                // A different, hence higher, similarity restarts the list, while an equal one adds
                // to it. For similarities 0.3, 0.7 and 0.7 the result is the last two at 0.7.
                if (Double.compare(locationPrecision, currentBestPrecision) != 0) {
                    bestLocations.clear();
                } else {
                    locationPrecision = currentBestPrecision;
                }
                bestLocations.add(femaleLocation);
                currentBestPrecision = locationPrecision;
            }
        } else {
            bestLocations.addAll(compatibleLocations);
            currentBestPrecision = 1d;
        }
        // With a former parent but no compatible location, the pair holds an empty list and 0.
        return new Pair<>(bestLocations, currentBestPrecision);
    }

    public final List<AssemblyLocation> allCompatibleLocations(final Collection<AssemblyLocation> entityLocations) {
        final List<AssemblyLocation> compatibleLocations = Lists.newArrayList();
        for (final AssemblyLocation femaleLocation : entityLocations) {
            if (femaleLocation.overridable() && tags.isCompatibleWith(femaleLocation.tags())) {
                compatibleLocations.add(femaleLocation);
            }
        }
        return compatibleLocations;
    }

    /**
     * Identity, hashing and ordering use only the id; tags are ignored.
     */
    @Override public int hashCode() {
        int hashCode = 0;
        hashCode = Comparisons.hash(hashCode, id);
        return hashCode;
    }

    @Override public boolean equals(final Object object) {
        return object != null && object.getClass() == AssemblyMaleLocation.class && ((AssemblyMaleLocation) object).id == id;
    }

    @Override public int compareTo(final AssemblyMaleLocation that) {
        return Comparisons.compareNullable(id, that.id);
    }

    @Override public String toString() {
        return this.id + " Tags : " + tags.toString();
    }
}
