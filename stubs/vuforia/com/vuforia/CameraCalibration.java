/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * The pinhole model of a camera frame: its size and focal length in pixels.
 */
public final class CameraCalibration
{
    final int width;
    final int height;
    final float focal;

    CameraCalibration(int width, int height, float focal)
    {
        this.width = width;
        this.height = height;
        this.focal = focal;
    }
}
