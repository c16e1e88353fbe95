/*
 * Watches the proximity sensor while the screen is on and locks the device when something is near.
 * Each start command resets the timer and posts processSensors, which registers sensorListener at
 * the fastest rate. The listener drops the first reading by registering again. After that it locks
 * on a near reading, or stops the service when a far reading arrives after the timeout. onDestroy
 * unregisters the listener and cancels pending posts.
 */
package ru.alroro.newcsslscreen;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

//**************************************************************************************************
public class ServiceOFF extends Service {

    private static final String TAG = "ServiceOFF";

    /**
     * Every reading received is added here, and the list is emptied only in onDestroy. Its size
     * decides whether a reading counts as the first.
     */
    ArrayList<Float> sensorValues; // Массив значений для лог

    Globals globals; // Глобальные параметры программы

    private SensorManager sensorManager;
    private Sensor sensor;
    private Handler handler;
    /**
     * Wall-clock milliseconds cast to int at each start command; onSensorChanged subtracts it from
     * the current time to get the elapsed time.
     */
    private float startTime;
    private boolean running = false; // Status of the service
    private int readingCount=0;

    float elapsedTime=0;
    float eventCount=0; // Number of times the sensor listener has been activated

    //******************************************************************************************
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //******************************************************************************************
    @Override
    public void onCreate() {
        readingCount = 0;
        eventCount=0;
        startTime = (int)System.currentTimeMillis();
        globals = (Globals) getApplication(); // Get globals
        handler = new Handler();
        sensorValues = new ArrayList<Float>();
        readingCount++;
    }

    //******************************************************************************************
    @Override
    public void onDestroy() {
        if (sensorListener != null) {
            sensorManager.unregisterListener(sensorListener); // Stop monitoring sensor
        }
        // Cancels a processSensors still queued, so it cannot register the listener after the
        // service is gone.
        handler.removeCallbacks(processSensors);
        Log.d(TAG, "onDestroy: ");
        sensorValues.clear();
        running = false;
        super.onDestroy();
    }

    //******************************************************************************************
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readingCount = 0;
        elapsedTime=0;
        startTime = (int)System.currentTimeMillis();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); // Get a reference to the sensor manager
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); // Get the proximity sensor
        // Logged only. For example, a 5 s timeout with a handler time of 500 gives 10.
        Log.d(TAG, "Counter handler: " + (globals.getSensorTimeout()*1000.0F/globals.getHandlerTime()) + " Time handler: " + globals.getHandlerTime());
        // An uptime of 0 is already past, so the runnable runs at the next turn of this thread's
        // looper rather than after a delay.
        handler.postAtTime(processSensors, 0); // Start processSensors
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY; // не прерывает исполнения сервис

    }
    //******************************************************************************************
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            eventCount += 1;
            sensorValues.add(event.values[0]);
            float currentTime =(int)System.currentTimeMillis();
            float timeElapsed = currentTime - startTime;
            Log.d(TAG, "onSensorChanged: "	+ event.values[0] + " Time delta: " + timeElapsed +
                    " Count_val: " + eventCount + " Time: " + currentTime);
             if (sensorValues.size() > 1) { // ignore the first reading
                // The existing comment treats 0 as near. lockNow needs the app to be an active
                // device administrator.
                if (event.values[0] == 0) { // объект рядом
                    Log.d(TAG, "Lock now!");
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    devicePolicyManager.lockNow();
                } else { // объект далеко
                    // Inside this branch the size test always holds, so a timeout of 0 stops the
                    // service on the first far reading. With a timeout of 5, a far reading stops
                    // it only once more than 5000 ms have passed since the start command.
                    if (((sensorValues.size() > 1) && (globals.getSensorTimeout() == 0)) || (timeElapsed > globals.getSensorTimeout() * 1000.0F)) { // объект не определен
                        stopSelf();
                    }
                }
            } else { // запускаем обработчик
                // This runs on the main thread and blocks it for 100 ms before the listener is
                // registered again. The next reading then finds more than one value in the list
                // and is acted on.
                SystemClock.sleep(100);
                if (sensorListener != null) {
                    sensorManager.unregisterListener(sensorListener); // Stop monitoring sensor
                }
                handler.postAtTime(processSensors, 0); // Start processSensors
                 }
        }
    };
    //******************************************************************************************
    private final Runnable processSensors = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "Runnable processSensors: " + globals.getHandlerTime());
            // Unregistering first keeps a single registration when this runnable runs more than
            // once.
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener); // Stop listener;
            }
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    };
}
