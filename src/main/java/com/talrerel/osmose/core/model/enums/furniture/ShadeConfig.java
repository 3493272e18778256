package com.talrerel.osmose.core.model.enums.furniture;

/** How themes and shades can be chosen for a furniture. */
public enum ShadeConfig {
    MULTIPLE_THEME, NO_CONFIG, ONE_THEME_WITH_PRICE, ZERO_OR_ONE_THEME
}
