package com.talrerel.osmose.core.data.loading;

/**
 * Which details a loader fills into the objects it reads.
 */
public enum FillMode {
    /** Everything: other details, options and construction data. */
    ALL(true, true, true),
    /** Everything but the options. */
    NO_OPTIONS(true, false, true),
    /** Only the construction data. */
    CONSTRUCTION_ONLY(false, false, true);

    public final boolean fillOther;
    public final boolean fillOptions;
    public final boolean fillConstructionData;

    FillMode(boolean fillOther, boolean fillOptions, boolean fillConstructionData) {
        this.fillOther = fillOther;
        this.fillOptions = fillOptions;
        this.fillConstructionData = fillConstructionData;
    }
}
