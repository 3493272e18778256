/*
 * Callbacks VuforiaSession calls during setup and camera start/stop; initTrackers and
 * loadTrackerData results steer setup.
 */
package com.talrerel.osmose.tracking;

public interface TrackerListener
{
    boolean isTrackerReady();
    boolean isTrackingActive();

    void onError(TrackingException error);

    boolean onCameraStarted();
    boolean onCameraStopped();

    boolean initTrackers();

    boolean loadTrackerData();
}
