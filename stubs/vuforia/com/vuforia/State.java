/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * The tracking state of one camera frame; this stand-in tracks nothing.
 */
public final class State
{
}
