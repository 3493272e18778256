package com.talrerel.osmose.core.model.enums.assembly;

/** The side of an assembly location: where a part goes (female) or what it plugs in (male). */
public enum LocationType {
    MALE("male"),
    FEMALE("female");

    private final String serverValue;

    LocationType(String serverValue) {
        this.serverValue = serverValue;
    }

    public final String serverValue() {
        return serverValue;
    }
}
