/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * Where and how the camera image is drawn behind the scene.
 */
public final class VideoBackgroundConfig
{
    boolean enabled;
    Vec2I position;
    Vec2I size;
    int reflection;

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setPosition(Vec2I position)
    {
        this.position = position;
    }

    public void setSize(Vec2I size)
    {
        this.size = size;
    }

    public void setReflection(int reflection)
    {
        this.reflection = reflection;
    }
}
