package com.talrerel.osmose.ar.marker.feedback;

/**
 * Whether the device is turned enough towards the found marker.
 */
public enum OrientationState
{
    ORIENTATION_NOT_ENOUGH,
    ORIENTATION_ENOUGH
}
