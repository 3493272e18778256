package com.talrerel.osmose.ar.sensors;

/**
 * Receives the motion sensor readings of the AR session.
 */
public interface SensorListener
{
    /**
     * @param type one of the SensorType constants
     */
    void onSensorValues(int type, float x, float y, float z);

    /**
     * The kinds of reading; zero stands for none.
     */
    final class SensorType
    {
        public static final int ACCELEROMETER = 1;
        public static final int GRAVITY = 2;

        private SensorType()
        {
        }
    }
}
