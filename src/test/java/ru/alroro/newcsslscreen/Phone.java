/*
 * Runs a scripted session against the app. Each comma-separated name in the events system property
 * becomes a broadcast, a proximity reading, a headset switch or a real wait. After each one the
 * main looper runs and whatever the app did is printed. Robolectric only records startService and
 * stopService requests, so show turns them into a ServiceOFF controller that it creates, starts
 * and destroys itself. The cursors logs, toasts and broadcasts mark how much of Robolectric's
 * growing lists has already been printed, and vibration and locked keep the last printed state so
 * that only changes appear.
 */
package ru.alroro.newcsslscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

//**************************************************************************************************
// The stand-in for the phone: Robolectric creates Globals from the manifest, as the phone would;
// this class plays the phone's events in order and prints what the phone shows after each one.
//   mvn -q test -Dtest=Phone -Devents=screen-on,far,near
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private Globals globals;
    private ShadowApplication phone; // Records what the app asked of the phone
    private ShadowSensorManager sensors;
    private Sensor proximity;
    private ServiceController<ServiceOFF> service; // ServiceOFF while it runs
    /**
     * startId rises on every startCommand, since successive starts of a running service get new
     * ids; the other three count the entries already printed.
     */
    private int startId, logs, toasts, broadcasts;
    private String vibration = "off";
    private boolean locked;

    //**********************************************************************************************
    @Test
    public void play() throws InterruptedException {
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric's broadcast trace
        globals = (Globals) RuntimeEnvironment.getApplication();
        phone = shadowOf(globals);
        sensors = shadowOf((SensorManager) globals.getSystemService(Context.SENSOR_SERVICE));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5); // The far value, in cm
        // The sensor is registered before any event is played, so ServiceOFF finds a proximity
        // sensor when it starts listening.
        sensors.addSensor(proximity);
        logs = ShadowLog.getLogs().size(); // Not the phone's own start
        // An empty property or a doubled comma gives empty names, which are skipped without
        // output.
        for (String event : System.getProperty("events", "").split(",")) {
            if (event.isEmpty()) continue;
            System.out.println("> " + event);
            if (play(event)) show();
            else System.out.println("  unknown event: " + event + ", skipped");
        }
    }

    private boolean play(String event) throws InterruptedException {
        switch (event) {
            case "ring": call(TelephonyManager.EXTRA_STATE_RINGING); break;
            case "answer": call(TelephonyManager.EXTRA_STATE_OFFHOOK); break;
            case "hangup": call(TelephonyManager.EXTRA_STATE_IDLE); break;
            case "screen-on": send(new Intent(Intent.ACTION_SCREEN_ON)); break;
            case "screen-off": send(new Intent(Intent.ACTION_SCREEN_OFF)); break;
            case "voice": send(new Intent(Intent.ACTION_VOICE_COMMAND)); break;
            case "headset": ((AudioManager) globals.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true); break;
            case "near": reading(0); break;
            case "far": reading(proximity.getMaximumRange()); break;
            default:
                // At most nine digits keep parseInt within int range; substring(7) drops the
                // ringer- prefix, so ringer-2 sends mode 2.
                if (event.matches("ringer-\\d{1,9}"))
                    send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                            .putExtra(AudioManager.EXTRA_RINGER_MODE, Integer.parseInt(event.substring(7))));
                else if (event.matches("wait-\\d{1,6}")) {
                    int seconds = Integer.parseInt(event.substring(5));
                    Thread.sleep(seconds * 1000L); // ServiceOFF reads the real clock
                    // Advances the looper's clock by the same span and runs tasks posted up to
                    // that far ahead, so real time and looper time both move: wait-6 sleeps 6000
                    // ms, then idles 6 s.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
                } else return false;
        }
        return true;
    }

    private void call(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void send(Intent intent) {
        globals.sendBroadcast(intent);
        // Moves the cursor past the intent just sent, so report prints only the broadcasts that
        // the app sent in reply.
        broadcasts = phone.getBroadcastIntents().size(); // Not the phone's own broadcast
    }

    private void reading(float value) { // To the listener that the app registered
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {value}).build());
    }

    //**********************************************************************************************
    // Runs what the app asked for, printing what changed
    private void show() {
        // The first idle delivers the broadcast or runs what the sensor listener posted, so the
        // receivers' start and stop requests are recorded before they are read below.
        shadowOf(Looper.getMainLooper()).idle();
        report();
        // Stops are handled before starts, so a service that is stopped and started in the same
        // step is destroyed and then rebuilt fresh.
        if (phone.getNextStoppedService() != null && service != null) stop("ServiceOFF stopped");
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stop("ServiceOFF stopped itself");
        for (Intent intent; (intent = phone.getNextStartedService()) != null; ) {
            // Only the first start builds and creates the service; later requests reach the same
            // instance as further startCommand calls, as they would with a running service.
            if (service == null) service = Robolectric.buildService(ServiceOFF.class, intent).create();
            service.startCommand(0, ++startId);
            System.out.println("  ServiceOFF started");
        }
        // The second idle runs what onCreate and onStartCommand posted, such as the sensor
        // registration.
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void report() {
        List<ShadowLog.LogItem> log = ShadowLog.getLogs();
        for (; logs < log.size(); logs++) System.out.println("  log " + log.get(logs).tag + ": " + log.get(logs).msg);
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        List<Intent> sent = phone.getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) System.out.println("  broadcast " + sent.get(broadcasts).getAction());

        ShadowVibrator vibrator = shadowOf((Vibrator) globals.getSystemService(Context.VIBRATOR_SERVICE));
        // A repeat index below 0 means a one-shot vibration; the incoming-call vibration in
        // ReceiversTest would print as pattern [0, 300, 300], repeat from 2.
        String now = !vibrator.isVibrating() ? "off" // Cancelled, or a single one ended
                : vibrator.getRepeat() < 0 ? vibrator.getMilliseconds() + " ms"
                : "pattern " + Arrays.toString(vibrator.getPattern()) + ", repeat from " + vibrator.getRepeat();
        if (!now.equals(vibration)) System.out.println("  vibration: " + now);
        vibration = now;
        boolean nowLocked = ((KeyguardManager) globals.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        // Only the change to locked is printed; an unlock is only remembered, so a later lock
        // prints again.
        if (nowLocked && !locked) System.out.println("  locked");
        locked = nowLocked;
    }

    private void stop(String what) {
        service.destroy();
        service = null;
        System.out.println("  " + what);
    }
}
