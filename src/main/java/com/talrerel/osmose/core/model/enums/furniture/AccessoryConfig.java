package com.talrerel.osmose.core.model.enums.furniture;

/**
 * How accessories can be chosen for a furniture: whether they can be chosen at all, and whether
 * they are placed with the assembly's locations (the new system) or the legacy relationships.
 */
public enum AccessoryConfig {
    MULTIPLE_ACCESSORIES(true, false), NO_CONFIG(false, false);

    public final boolean isConfigurable;
    public final boolean useNewSystem;

    AccessoryConfig(boolean isConfigurable, boolean useNewSystem) {
        this.isConfigurable = isConfigurable;
        this.useNewSystem = useNewSystem;
    }
}
