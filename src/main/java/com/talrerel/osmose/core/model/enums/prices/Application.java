package com.talrerel.osmose.core.model.enums.prices;

/** The way a price configuration applies its variable, as the server names it. */
public enum Application {
    FIXED("fixed"),
    PER_UNIT("per_unit");

    private final String serverValue;

    Application(String serverValue) {
        this.serverValue = serverValue;
    }

    /** Case-insensitive; throws IllegalArgumentException for an unknown or null value. */
    public static Application safeFromValue(String value) {
        for (Application item : values()) {
            if (item.serverValue.equalsIgnoreCase(value == null ? "" : value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown Application: " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
