/*
 * Starts ServiceOFF directly through a Robolectric controller with a fake proximity sensor. It
 * then sends readings to the listener the service registers and checks the keyguard lock and
 * whether the service stopped itself. The sensor is added in setUp, before the service starts, and
 * the timeout is changed through the globals field.
 */
package ru.alroro.newcsslscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

//**************************************************************************************************
// The proximity check that ServiceOFF runs once a receiver has started it
@RunWith(RobolectricTestRunner.class)
public class ServiceOFFTest {

    private Globals globals;
    private ShadowSensorManager sensors;
    private Sensor proximity;
    private ServiceController<ServiceOFF> service;

    @Before
    public void setUp() {
        globals = (Globals) RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) globals.getSystemService(Context.SENSOR_SERVICE));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(proximity);
    }

    private void start() {
        // Create, then one startCommand with id 1, as for a first start of the service.
        service = Robolectric.buildService(ServiceOFF.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle(); // processSensors registers the listener
    }

    private void reading(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {value}).build());
    }

    //**********************************************************************************************
    @Test
    public void nearReadingAfterTheFirstLocksThePhone() {
        KeyguardManager keyguard = (KeyguardManager) globals.getSystemService(Context.KEYGUARD_SERVICE);
        start();
        // The service's listener is the only one registered, so index 0 is that listener.
        SensorEventListener listener = sensors.getListeners().get(0);

        reading(0); // The first reading is dropped and the listener registered again
        assertFalse(sensors.hasListener(listener));
        // The re-registration is posted, so it appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensors.hasListener(listener));
        assertFalse(keyguard.isKeyguardLocked());

        // The second near reading, which reaches the re-registered listener, is expected to lock
        // the keyguard.
        reading(0);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void farReadingStopsTheServiceOnlyAfterTheTimeout() {
        start();
        reading(5);
        shadowOf(Looper.getMainLooper()).idle();
        reading(5); // Within 5 s: keeps listening
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // With the timeout at 0, the very next far reading is expected to stop the service.
        globals.sensorTimeout = 0;
        reading(5);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
