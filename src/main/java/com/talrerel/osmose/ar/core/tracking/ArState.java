package com.talrerel.osmose.ar.core.tracking;

/**
 * The stages of AR tracking: looking for the marker, starting to follow it, following it.
 */
public enum ArState
{
    AR_SEARCHING,
    AR_INITIALIZING,
    AR_FOLLOWING
}
