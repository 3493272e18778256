package com.talrerel.osmose.core.model.enums.prices;

/** The kind of item a price configuration is linked to, as the server names it. */
public enum ConfigurableType {
    FURNITURE("furniture"),
    ACCESSORY("accessory"),
    SHADE("shade");

    private final String serverValue;

    ConfigurableType(String serverValue) {
        this.serverValue = serverValue;
    }

    /** Case-insensitive; throws IllegalArgumentException for an unknown or null value. */
    public static ConfigurableType safeFromValue(String value) {
        for (ConfigurableType item : values()) {
            if (item.serverValue.equalsIgnoreCase(value == null ? "" : value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown ConfigurableType: " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
