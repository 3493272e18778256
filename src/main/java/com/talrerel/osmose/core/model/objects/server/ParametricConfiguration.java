/*
 * Resolves each dimension and door bound of a parametric furniture once, at construction. A bound
 * present in the furniture's temp data is kept; otherwise the value from the catalog's own
 * configuration is used; otherwise the bound is absent. None of the fields is ever null, because
 * or always returns an Optional.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Dimension bounds of a parametric furniture. A bound the furniture leaves absent is taken from
 * its catalog's parametric configuration.
 */
public class ParametricConfiguration implements Serializable {

    public final Optional<BigDecimal> depthDefault;
    public final Optional<BigDecimal> depthMax;
    public final Optional<BigDecimal> depthMin;
    public final Optional<BigDecimal> heightDefault;
    public final Optional<BigDecimal> heightMax;
    public final Optional<BigDecimal> heightMin;
    public final Optional<BigDecimal> widthDefault;
    public final Optional<BigDecimal> widthMax;
    public final Optional<BigDecimal> widthMin;
    public final Optional<BigDecimal> doorMaximumSize;
    public final Optional<BigDecimal> doorMinimumSize;

    public ParametricConfiguration(final ParametricTempData data, final Catalog catalog) {
        // Both the catalog and its configuration may be null; either case leaves no parent, so
        // every bound comes only from the temp data.
        final ParametricConfiguration parent = catalog == null ? null : catalog.parametricConfiguration();
        // Each line resolves one bound in the same way; for example, an absent depthDefault with a
        // parent depthDefault of 120 gives 120.
        depthDefault = or(data.depthDefault, parent == null ? null : parent.depthDefault);
        depthMax = or(data.depthMax, parent == null ? null : parent.depthMax);
        depthMin = or(data.depthMin, parent == null ? null : parent.depthMin);
        heightDefault = or(data.heightDefault, parent == null ? null : parent.heightDefault);
        heightMax = or(data.heightMax, parent == null ? null : parent.heightMax);
        heightMin = or(data.heightMin, parent == null ? null : parent.heightMin);
        // Reads the temp data field as it is spelled there, widtDefault, into widthDefault.
        widthDefault = or(data.widtDefault, parent == null ? null : parent.widthDefault);
        widthMax = or(data.widthMax, parent == null ? null : parent.widthMax);
        widthMin = or(data.widthMin, parent == null ? null : parent.widthMin);
        doorMaximumSize = or(data.doorMaximumSize, parent == null ? null : parent.doorMaximumSize);
        doorMinimumSize = or(data.doorMinimumSize, parent == null ? null : parent.doorMinimumSize);
    }

    /**
     * A null own value counts as absent. A present own value wins even when the parent has a value
     * too. When both are absent or null, the result is Optional.absent() and never null.
     */
    private static Optional<BigDecimal> or(final Optional<BigDecimal> own, final Optional<BigDecimal> parent) {
        if (own != null && own.isPresent()) {
            return own;
        }
        return parent == null ? Optional.<BigDecimal>absent() : parent;
    }

    /**
     * Every bound starts absent, so any bound the reader leaves unset falls back to the catalog.
     */
    public static class ParametricTempData {
        public Optional<BigDecimal> depthDefault = Optional.absent();
        public Optional<BigDecimal> depthMax = Optional.absent();
        public Optional<BigDecimal> depthMin = Optional.absent();
        public Optional<BigDecimal> heightDefault = Optional.absent();
        public Optional<BigDecimal> heightMax = Optional.absent();
        public Optional<BigDecimal> heightMin = Optional.absent();
        public Optional<BigDecimal> widtDefault = Optional.absent();
        public Optional<BigDecimal> widthMax = Optional.absent();
        public Optional<BigDecimal> widthMin = Optional.absent();
        public Optional<BigDecimal> doorMaximumSize = Optional.absent();
        public Optional<BigDecimal> doorMinimumSize = Optional.absent();

        /** Takes every bound of the configuration, for a copy. */
        public final void mergeWith(final ParametricConfiguration configuration) {
            // The values copied here are already resolved. Building a new configuration from this
            // temp data keeps every present bound, and looks up only the absent ones again in the
            // catalog passed then.
            depthDefault = configuration.depthDefault;
            depthMax = configuration.depthMax;
            depthMin = configuration.depthMin;
            heightDefault = configuration.heightDefault;
            heightMax = configuration.heightMax;
            heightMin = configuration.heightMin;
            widtDefault = configuration.widthDefault;
            widthMax = configuration.widthMax;
            widthMin = configuration.widthMin;
            doorMaximumSize = configuration.doorMaximumSize;
            doorMinimumSize = configuration.doorMinimumSize;
        }
    }
}
