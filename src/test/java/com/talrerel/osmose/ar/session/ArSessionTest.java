/*
 * Exercises ArSession on a Robolectric activity. While the session is started, its sensor listener
 * copies gravity readings into the public gravity array, and it falls back to the accelerometer
 * when no gravity sensor is registered. Its tracker setup runs until it records an error. The two
 * helpers register shadow sensors by type and push events with chosen values to every registered
 * listener, so the tests decide exactly what the session receives.
 */
package com.talrerel.osmose.ar.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The AR session started on a device: its motion readings, and the tracker setup, which the
 * tracker's licence check refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArSessionTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ShadowSensorManager sensorManager(int... types) {
        final ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            // The sensors are added before each start, so the session finds them when it picks
            // which sensor to listen to.
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    private static void send(ShadowSensorManager sensors, int type, float... values) {
        // The event goes to every listener on the manager whatever its type, so the session has to
        // filter by type itself, as the gyroscope case checks.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
    }

    @Test
    public void gravityReadingsReachTheSession() {
        final ShadowSensorManager sensors = sensorManager(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY);
        final ArSession session = new ArSession(activity, null);

        session.start();
        send(sensors, Sensor.TYPE_GRAVITY, 0.5f, 9.6f, 1.2f);

        // A delta of 0 demands the exact floats, so the readings are copied without smoothing.
        assertArrayEquals(new float[] {0.5f, 9.6f, 1.2f}, session.gravity, 0);
        // readings of other sensors are dropped
        send(sensors, Sensor.TYPE_GYROSCOPE, 3, 4, 5);
        assertArrayEquals(new float[] {0.5f, 9.6f, 1.2f}, session.gravity, 0);

        // and none after the session stops
        session.stop();
        // After stop this reading is not taken, and gravity keeps the last value seen while the
        // session was running.
        send(sensors, Sensor.TYPE_GRAVITY, 0, 9.8f, 0);
        assertArrayEquals(new float[] {0.5f, 9.6f, 1.2f}, session.gravity, 0);
    }

    @Test
    public void withoutAGravitySensorTheAccelerometerIsRead() {
        // Only the accelerometer is registered here, so its readings fill gravity.
        final ShadowSensorManager sensors = sensorManager(Sensor.TYPE_ACCELEROMETER);
        final ArSession session = new ArSession(activity, null);

        session.start();
        send(sensors, Sensor.TYPE_ACCELEROMETER, -1.5f, 9.2f, 2.5f);

        assertArrayEquals(new float[] {-1.5f, 9.2f, 2.5f}, session.gravity, 0);
    }

    @Test
    public void trackerSetupEndsInTheLicenceRefusal() throws InterruptedException {
        final ArSession session = new ArSession(activity, null);

        session.start();
        // The setup completes off the test thread and reports through the main looper, so the loop
        // sleeps and idles up to 500 times, about 5 seconds, until error is set.
        for (int i = 0; i < 500 && session.error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(session.error);
        // The failed initialisation is recorded with code 0 and this message, and neither the
        // tracker nor tracking becomes active.
        assertEquals(0, session.error.code);
        assertEquals("Failed to initialize Vuforia.", session.error.getMessage());
        assertFalse(session.isTrackerReady());
        assertFalse(session.isTrackingActive());
    }
}
