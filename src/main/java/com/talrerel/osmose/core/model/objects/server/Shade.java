package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;

/**
 * Fabric or finish put on a zone of the structure or of an accessory. A shade sold by unit (a roll
 * covering unitSurface) is priced for the number of units its zone's surface needs.
 */
public class Shade extends BasePart {

    private final Optional<String> unit;
    private final Optional<BigDecimal> unitSurface;
    private final Optional<BigDecimal> surfaceToFill;

    public Shade(final ShadeTempData tempData) {
        super(tempData);
        unit = tempData.unit;
        unitSurface = tempData.unitSurface;
        surfaceToFill = tempData.surfaceToFill;
    }

    /**
     * Rebuilds through temp data and carries the models, photo and option state over.
     */
    public final Shade copy() {
        final ShadeTempData tempData = new ShadeTempData();
        fillTempData(tempData);
        tempData.unit = unit;
        tempData.unitSurface = unitSurface;
        tempData.surfaceToFill = surfaceToFill;
        final Shade shade = new Shade(tempData);
        copyExtraInfoIn(shade);
        return shade;
    }

    @Override public ModelType partType() {
        return ModelType.shade;
    }

    public Optional<String> unit() {
        return unit;
    }

    /** The surface of the zone the shade is put on. */
    public Optional<BigDecimal> surfaceToFill() {
        return surfaceToFill;
    }

    /**
     * Whole units needed to cover the zone: the surface over the unit's surface, rounded up; absent
     * when either is unknown or the unit's surface is not positive.
     */
    public Optional<BigDecimal> numberOfUnitsForSurface() {
        if (!surfaceToFill.isPresent() || !unitSurface.isPresent() || unitSurface.get().signum() <= 0) {
            return Optional.absent();
        }
        return Optional.of(surfaceToFill.get().divide(unitSurface.get(), 0, RoundingMode.CEILING));
    }

    /**
     * @param withUnit whether the unit's name is needed too.
     */
    public boolean hasUnitDetails(final boolean withUnit) {
        return numberOfUnitsForSurface().isPresent() && (!withUnit || unit.isPresent());
    }

    @Override public boolean isUserVisible() {
        return true;
    }

    @Override public Pair<FileableType, Long> getFileableInfo() {
        return new Pair<>(FileableType.FILEABLE_TYPE_SHADE, id());
    }

    /** A shade offers no zones of its own. */
    @Override public Collection<Zone> zones() {
        return Collections.emptyList();
    }

    @Override protected Modifiable.ModifiableType modifiableType() {
        return Modifiable.ModifiableType.SHADES;
    }

    @Override protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.shades;
    }

    /** Shades on zones of different surfaces differ. */
    @Override protected int compareRuntimeInfo(final BasePart that) {
        return Comparisons.compareOptionals(surfaceToFill, ((Shade) that).surfaceToFill);
    }

    public static class ShadeTempData extends PartTempData {
        public Optional<String> unit = Optional.absent();
        public Optional<BigDecimal> unitSurface = Optional.absent();
        public Optional<BigDecimal> surfaceToFill = Optional.absent();
    }
}
