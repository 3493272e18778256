/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * The device camera: one back camera with a single 640x480 video mode and a 60 degree wide view.
 */
public final class CameraDevice
{
    private static final CameraDevice INSTANCE = new CameraDevice();
    private static final VideoMode MODE = new VideoMode(640, 480);

    private boolean open;
    private boolean started;
    private int focusMode;

    public static CameraDevice getInstance()
    {
        return INSTANCE;
    }

    public boolean init(int camera)
    {
        open = camera == 0;
        return open;
    }

    public boolean deinit()
    {
        open = false;
        return true;
    }

    public VideoMode getVideoMode(int index)
    {
        return MODE;
    }

    public boolean selectVideoMode(int index)
    {
        return open && index == 0;
    }

    public boolean start()
    {
        started = open;
        return started;
    }

    public boolean stop()
    {
        final boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    public boolean setFocusMode(int mode)
    {
        if (!open)
        {
            return false;
        }
        focusMode = mode;
        return true;
    }

    public CameraCalibration getCameraCalibration()
    {
        return new CameraCalibration(MODE.getWidth(), MODE.getHeight(),
                (float) (MODE.getWidth() / 2 / Math.tan(Math.toRadians(30))));
    }
}
