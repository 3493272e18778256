package com.talrerel.osmose.core.model.enums.shades;

/** Whether the user may change this setting of a shade. */
public enum ShadeRotationStyle {

    DEACTIVATED("deactivated"), ACTIVATED("activated"), ACTIVABLE("activable");

    private final String serverValue;

    ShadeRotationStyle(String serverValue) {
        this.serverValue = serverValue;
    }

    /**
     * Case-insensitive; null reads as empty, which matches nothing and throws.
     */
    public static ShadeRotationStyle safeFromValue(String value) {
        return fromValue(value == null ? "" : value.toLowerCase());
    }

    /**
     * Exact, case-sensitive match on serverValue; throws for anything else.
     */
    public static ShadeRotationStyle fromValue(String value) {
        for (ShadeRotationStyle style : ShadeRotationStyle.values()) {
            if (style.serverValue.equals(value)) {
                return style;
            }
        }
        throw new IllegalArgumentException("Unrecognized style : " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
