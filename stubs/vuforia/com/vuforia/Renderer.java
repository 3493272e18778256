/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * Draws the camera image; here it only keeps the background settings.
 */
public final class Renderer
{
    private static final Renderer INSTANCE = new Renderer();

    VideoBackgroundConfig videoBackground;

    public static Renderer getInstance()
    {
        return INSTANCE;
    }

    public void setVideoBackgroundConfig(VideoBackgroundConfig config)
    {
        videoBackground = config;
    }
}
