package com.talrerel.osmose.core.model.enums.furniture;

/** How accessories can be chosen for a furniture. */
public enum AccessoryConfig {
    MULTIPLE_ACCESSORIES, NO_CONFIG
}
