package com.talrerel.osmose.ar.marker.feedback;

/**
 * Whether the device is far enough from the found marker.
 */
public enum DistanceState
{
    DISTANCE_NOT_ENOUGH,
    DISTANCE_ENOUGH
}
