/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * Matrix helpers.
 */
public final class Tool
{
    private Tool()
    {
    }

    /**
     * The OpenGL projection of a calibrated camera between the near and far planes.
     */
    public static Matrix44F getProjectionGL(CameraCalibration calibration, float near, float far)
    {
        final Matrix44F matrix = new Matrix44F();
        matrix.data[0] = 2 * calibration.focal / calibration.width;
        matrix.data[5] = 2 * calibration.focal / calibration.height;
        matrix.data[10] = (far + near) / (far - near);
        matrix.data[11] = 1;
        matrix.data[14] = -2 * far * near / (far - near);
        return matrix;
    }
}
