package com.talrerel.osmose.core.model.enums.prices;

/** The price variable a price configuration depends on, as the server names it. */
public enum Variable {
    WIDTH("width"),
    HEIGHT("height"),
    DEPTH("depth");

    private final String serverValue;

    Variable(String serverValue) {
        this.serverValue = serverValue;
    }

    /** Case-insensitive; throws IllegalArgumentException for an unknown or null value. */
    public static Variable safeFromValue(String value) {
        for (Variable item : values()) {
            if (item.serverValue.equalsIgnoreCase(value == null ? "" : value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown Variable: " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
