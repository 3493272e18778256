package com.talrerel.osmose.core.model.enums.enums_3d;

/** Kind of part placed on a furniture; the names are the 3D model's own. */
public enum ModelType {
    furniture, accessory, shade
}
