/*
 * Sends system broadcasts through the app context and checks what the receivers did: the Globals
 * flags, the actions the app broadcast, the vibrator, the ServiceOFF start and stop requests, and
 * the toasts. Every send idles the main looper, so the receivers have run before each assertion.
 * Robolectric gives each test a new Globals, but the static call state in PhoneStateReceiver is
 * reset by hand in setUp.
 */
package ru.alroro.newcsslscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

//**************************************************************************************************
// The broadcasts that the phone sends, as the manifest and Globals route them to the receivers
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Globals globals;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        globals = (Globals) RuntimeEnvironment.getApplication(); // Created from the manifest
        vibrator = shadowOf((Vibrator) globals.getSystemService(Context.VIBRATOR_SERVICE));
        PhoneStateReceiver.ringing = false; // Static call state: each test starts with no call
        PhoneStateReceiver.callAnswered = false;
    }

    private void send(Intent intent) {
        globals.sendBroadcast(intent);
        // Without this the broadcast would still wait in the main looper queue and no receiver
        // would have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /**
     * The list grows over the whole test, so contains is true for a broadcast sent at any earlier
     * step.
     */
    private List<String> sent() { // Actions of all broadcasts so far
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(globals).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    private void assertServiceOFF(Intent intent) {
        // Fails on an absent request before the component is read.
        assertNotNull(intent);
        assertEquals(ServiceOFF.class.getName(), intent.getComponent().getClassName());
    }

    //**********************************************************************************************
    @Test
    public void incomingCallVibratesUntilAnswered() {
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(globals.isCallRinging());
        assertTrue(sent().contains("ru.alroro.newcsslscreen.wake.on"));
        assertArrayEquals(new long[] {0, 300, 300}, vibrator.getPattern());
        // These are the recorded pattern and repeat index of the ringing vibration; repeat 2 is
        // not below 0, so this is a repeating vibration, not a one-shot.
        assertEquals(2, vibrator.getRepeat());

        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(vibrator.isCancelled());
        assertFalse(globals.isCallRinging());
    }

    @Test
    public void missedCallStartsServiceOFF() {
        call(TelephonyManager.EXTRA_STATE_RINGING);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(sent().contains("ru.alroro.newcsslscreen.wake.off"));
        // Ringing followed by idle with no offhook in between counts as a missed call: the test
        // expects the wake.off broadcast and a ServiceOFF start. Reading the request removes it,
        // so the null below refers only to the answered call.
        assertServiceOFF(shadowOf(globals).getNextStartedService());

        call(TelephonyManager.EXTRA_STATE_RINGING); // An answered call
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(shadowOf(globals).getNextStartedService());

        // A missed call after an answered one must start ServiceOFF again, which checks that the
        // answered state does not carry over between calls.
        call(TelephonyManager.EXTRA_STATE_RINGING); // Missed after an answered one
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertServiceOFF(shadowOf(globals).getNextStartedService());
    }

    @Test
    public void callEndingWithHeadsetStartsServiceOFF() {
        ((AudioManager) globals.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // With a wired headset on, an idle state alone, with no ringing before it, is expected to
        // start ServiceOFF.
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertServiceOFF(shadowOf(globals).getNextStartedService());
    }

    @Test
    public void screenOnStartsServiceOFFAndScreenOffStopsIt() {
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(sent().contains("ru.alroro.newcsslscreen.fingerprint.on"));
        assertEquals(100, vibrator.getMilliseconds());
        assertServiceOFF(shadowOf(globals).getNextStartedService());

        // Both flags are set first so that the screen-off can be seen clearing them.
        globals.setAlarmActive(true);
        globals.setVoiceCommand(true);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(sent().contains("ru.alroro.newcsslscreen.fingerprint.off"));
        assertServiceOFF(shadowOf(globals).getNextStoppedService());
        assertFalse(globals.isAlarmActive());
        assertFalse(globals.isVoiceCommand());
    }

    @Test
    public void screenOnStartsNothingWhileRingingAlarmOrVoiceCommand() {
        globals.setCallRinging(true); // Ringing
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(globals).getNextStartedService());
        // Ringing blocks the start only while the ring option is true; with it false, the same
        // screen-on starts ServiceOFF.
        globals.ring = false; // The skip needs its option too
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertServiceOFF(shadowOf(globals).getNextStartedService());
        globals.setCallRinging(false);

        globals.setAlarmActive(true);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(globals).getNextStartedService());
        globals.setAlarmActive(false);

        // The voice command action is given as a literal string; the receiver is expected to set
        // the flag, which then blocks the next screen-on.
        send(new Intent("android.intent.action.VOICE_COMMAND"));
        assertTrue(globals.isVoiceCommand());
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(globals).getNextStartedService());
    }

    @Test
    public void debugOptionShowsToastOnScreenEvent() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(0, ShadowToast.shownToastCount());
        globals.debug = true;
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // With debug on, a screen-off is expected to show exactly the toast On: 0.0.
        assertEquals("On: 0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringerModeBroadcastShowsItsToast() {
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)); // No extra: no toast
        assertEquals(0, ShadowToast.shownToastCount());
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, 2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mode 2 - Normal ringer mode"));
    }
}
