/*
 * Listens to one system sensor chosen by type and forwards each accelerometer or gravity reading
 * to a SensorListener as a sensor number plus three axis values. SensorHub builds it and sets the
 * package-private listener field. Callers pair registerListeners with unregisterListeners to start
 * and stop delivery for every sensor in the list.
 */
package com.talrerel.osmose.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrerel.osmose.ar.sensors.SensorListener;

import java.util.ArrayList;
import java.util.List;

public final class SensorEventForwarder implements SensorEventListener
{
    private final SensorManager sensorManager;

    protected final List<Sensor> sensors = new ArrayList<>();

    SensorListener listener;

    public SensorEventForwarder(SensorManager sensorManager, int sensorType)
    {
        this.sensorManager = sensorManager;
        sensors.add(sensorManager.getDefaultSensor(sensorType));
    }

    public final void registerListeners()
    {
        for (final Sensor sensor : sensors)
        {
            // SENSOR_DELAY_GAME asks Android for its game rate, faster than its UI and normal
            // rates.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public final void unregisterListeners()
    {
        for (final Sensor sensor : sensors)
        {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        final long timestamp = System.nanoTime();
        // Events that arrive before a listener is set are dropped.
        if (listener != null)
        {
            // 0 is the no-match value: any sensor type other than the two cases leaves it 0, and
            // the event is not forwarded.
            int sensorNo = 0;

            switch (event.sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorNo = SensorListener.SensorType.ACCELEROMETER;
                    break;
                case Sensor.TYPE_GRAVITY:
                    sensorNo = SensorListener.SensorType.GRAVITY;
                    break;
                default:
            }

            if (sensorNo != 0)
            {
                // For both handled types, values[0], values[1] and values[2] are the x, y and z
                // axes.
                listener.onSensorValues(sensorNo, event.values[0], event.values[1], event.values[2]);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // do nothing
    }
}
