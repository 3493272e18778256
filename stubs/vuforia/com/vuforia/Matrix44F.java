/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * A 4x4 matrix, column by column as OpenGL reads it.
 */
public final class Matrix44F
{
    final float[] data = new float[16];
}
