/*
 * Picks one motion sensor for the tracking code and fans listener, start and stop calls out to its
 * forwarders. The constructor logs every sensor name, then creates a single forwarder for gravity
 * when the device lists a gravity sensor, otherwise for the accelerometer. Callers set the
 * listener and then start and stop registration through the SensorController methods.
 */
package com.talrerel.osmose.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.talrerel.osmose.ar.sensors.SensorController;
import com.talrerel.osmose.ar.sensors.SensorListener;

import java.util.ArrayList;
import java.util.List;

public final class SensorHub implements SensorController
{
    private final List<SensorEventForwarder> forwarders = new ArrayList<>();

    public SensorHub(Context context)
    {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // TYPE_ALL returns every sensor, so one pass both logs the names and detects gravity
        // support.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        boolean hasGravitySensor = false;
        for (Sensor sensor : sensors)
        {
            Log.i("Sensors", sensor.getName()+"");
            if (sensor.getType() == Sensor.TYPE_GRAVITY)
            {
                hasGravitySensor = true;
            }
        }
        // "is simulated" means accelerometer values are sent instead; the listener can tell them
        // apart by the sensor number the forwarder passes.
        Log.i("Sensor Gravity", hasGravitySensor? "is available" : "is simulated");
        if (hasGravitySensor)
        {
            forwarders.add(new SensorEventForwarder(sensorManager, Sensor.TYPE_GRAVITY));
        }
        else
        {
            forwarders.add(new SensorEventForwarder(sensorManager, Sensor.TYPE_ACCELEROMETER));
        }
    }

    @Override
    public final void setListener(SensorListener listener)
    {
        for (final SensorEventForwarder forwarder : forwarders)
        {
            // This is a plain field write, separate from start, so the listener can be set before
            // or after registration.
            forwarder.listener = listener;
        }
    }

    @Override
    public final void start()
    {
        for (final SensorEventForwarder forwarder : forwarders)
        {
            forwarder.registerListeners();
        }
    }

    @Override
    public final void stop()
    {
        for (final SensorEventForwarder forwarder : forwarders)
        {
            forwarder.unregisterListeners();
        }
    }
}
