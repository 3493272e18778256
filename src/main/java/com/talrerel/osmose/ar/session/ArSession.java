package com.talrerel.osmose.ar.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talrerel.osmose.ar.sensors.SensorController;
import com.talrerel.common.observer.Observer;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.ar.sensors.SensorListener;
import com.talrerel.osmose.sensors.SensorHub;
import com.talrerel.osmose.tracking.TrackerListener;
import com.talrerel.osmose.tracking.TrackingException;
import com.talrerel.osmose.tracking.VuforiaSession;

/**
 * The AR session of the configurator: it reads the device's gravity, sets up the camera tracker
 * and starts its camera once the tracker is ready, and runs the work the engine posts to it on
 * the main thread.
 */
public final class ArSession implements TrackerListener, SensorListener
{
    private final Activity activity;

    public final SensorController sensors;

    public final VuforiaSession tracker;

    private final Handler eventQueue = new Handler(Looper.getMainLooper());

    /**
     * The latest reading of the gravity sensor (or accelerometer): x, y and z in the device's axes.
     */
    public final float[] gravity = new float[3];

    /**
     * The error that stopped the tracker or its camera; null while there is none.
     */
    public TrackingException error;

    /** Told of the tracking state: following while the tracker's camera runs, searching once it stops. */
    public Observer stateObserver;

    private boolean cameraRunning = false;

    /**
     * @param licenseKey the tracker's licence key, handed on to its licence check
     */
    public ArSession(Activity activity, String licenseKey)
    {
        this.activity = activity;
        this.sensors = new SensorHub(activity);
        this.tracker = new VuforiaSession(this, 0, licenseKey);
    }

    public Handler getEventQueue()
    {
        return eventQueue;
    }

    /**
     * Starts the sensor readings and the tracker setup, whose outcome arrives in onError.
     */
    public void start()
    {
        sensors.setListener(this);
        sensors.start();
        tracker.activity = activity;
        tracker.updateScreenSize();
        tracker.updateOrientation();
        tracker.startInit();
    }

    public void stop()
    {
        sensors.stop();
        if (cameraRunning)
        {
            tracker.stopCamera();
        }
    }

    @Override
    public void onSensorValues(int type, float x, float y, float z)
    {
        gravity[0] = x;
        gravity[1] = y;
        gravity[2] = z;
    }

    /**
     * A null error means the tracker data is loaded: the camera starts.
     */
    @Override
    public void onError(TrackingException trackingError)
    {
        error = trackingError;
        if (trackingError == null)
        {
            try
            {
                tracker.startCamera(0);
            }
            catch (TrackingException e)
            {
                onError(e);
            }
        }
        else
        {
            Log.e("ArSession", "AR tracking stopped (" + trackingError.code + "): " + trackingError.getMessage());
        }
    }

    @Override
    public boolean isTrackerReady()
    {
        return tracker.trackersLoaded;
    }

    @Override
    public boolean isTrackingActive()
    {
        return cameraRunning;
    }

    @Override
    public boolean onCameraStarted()
    {
        cameraRunning = true;
        if (stateObserver != null)
        {
            stateObserver.update(ArState.AR_FOLLOWING);
        }
        return true;
    }

    @Override
    public boolean onCameraStopped()
    {
        cameraRunning = false;
        if (stateObserver != null)
        {
            stateObserver.update(ArState.AR_SEARCHING);
        }
        return true;
    }

    /**
     * No tracker type is named by the app's code, so there is none to create.
     */
    @Override
    public boolean initTrackers()
    {
        return true;
    }

    /**
     * No marker data set is named by the app's code, so there is none to load.
     */
    @Override
    public boolean loadTrackerData()
    {
        return true;
    }
}
