/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

import android.app.Activity;

/**
 * SDK setup. init() refuses every licence, so setup never completes here.
 */
public final class Vuforia
{
    /** init() answers: setup parameters missing, licence refused. */
    public static final int INIT_ERROR = -1;
    public static final int INIT_LICENSE_REFUSED = -3;

    private static Activity activity;
    private static int frameFormat;
    private static UpdateCallbackInterface callback;

    private Vuforia()
    {
    }

    /** The key is only checked by init(), which refuses it, so it is not kept. */
    public static void setInitParameters(Activity activity, int flags, String licenseKey)
    {
        Vuforia.activity = activity;
    }

    /**
     * @return the setup progress in percent, or a negative error
     */
    public static int init()
    {
        if (activity == null)
        {
            return INIT_ERROR;
        }
        return INIT_LICENSE_REFUSED;
    }

    public static boolean setFrameFormat(int format, boolean enabled)
    {
        frameFormat = enabled ? format : 0;
        return true;
    }

    public static void registerCallback(UpdateCallbackInterface callback)
    {
        Vuforia.callback = callback;
    }

    /** Called with each camera frame's tracking state. */
    public interface UpdateCallbackInterface
    {
        void Vuforia_onUpdate(State state);
    }
}
