package com.talrerel.osmose.core.model.enums.furniture;

/** How themes and shades can be chosen for a furniture. */
public enum ShadeConfig {
    MULTIPLE_THEME(true), NO_CONFIG(false), ONE_THEME_WITH_PRICE(true), ZERO_OR_ONE_THEME(true);

    public final boolean isConfigurable;

    ShadeConfig(boolean isConfigurable) {
        this.isConfigurable = isConfigurable;
    }
}
