package com.talrerel.osmose.core.model.enums.shades;

/** Whether the user may change this setting of a shade. */
public enum ShadeOpacityStyle {

    DEACTIVATED("deactivated"), ACTIVATED("activated"), ACTIVABLE("activable");

    private final String serverValue;

    ShadeOpacityStyle(String serverValue) {
        this.serverValue = serverValue;
    }

    /**
     * Case-insensitive; null reads as empty, which matches nothing and throws.
     */
    public static ShadeOpacityStyle safeFromValue(String value) {
        return fromValue(value == null ? "" : value.toLowerCase());
    }

    /**
     * Exact, case-sensitive match on serverValue; throws for anything else.
     */
    public static ShadeOpacityStyle fromValue(String value) {
        for (ShadeOpacityStyle style : ShadeOpacityStyle.values()) {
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
