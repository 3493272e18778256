package com.talrerel.osmose.ar.sensors;

/**
 * Starts and stops the motion sensors that feed a SensorListener.
 */
public interface SensorController
{
    void setListener(SensorListener listener);

    void start();

    void stop();
}
