/*
 * Lists surface kinds; only floor and wall are not deprecated, and constant names are lowercase.
 */
package com.talrerel.osmose.core.e.geometry;

/**
 * Various surface types taxonomy.
 */
public enum SurfaceType {
    floor,

    wall,

    @Deprecated
    ceiling,

    @Deprecated
    floor_and_wall,

    @Deprecated
    wall_or_ceiling,

    @Deprecated
    floor_or_wall_or_ceiling
}
