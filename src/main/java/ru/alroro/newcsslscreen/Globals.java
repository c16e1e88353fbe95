/*
 * Shared app state held by the Application object: flags that the broadcast receivers set and
 * test, and options fixed at their defaults that other code reads through getters. On creation it
 * registers one ScreenReceiver for screen on and off. The options are package-private fields, so
 * the tests in this package change them directly, for example setting ring or debug to another
 * value, or sensorTimeout to 0.
 */
package ru.alroro.newcsslscreen;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

//**************************************************************************************************
public class Globals extends Application {

	// State that the receivers write and read
	private boolean callRinging = false; // The phone rings
	private boolean alarmActive = false; // An alarm is active
	private boolean voiceCommand = false; // A voice command came
	private boolean dismissed = false;
	private long lastAlarmTime = 0;

	// Options: the app has no settings screen, so they keep their defaults
	boolean vibrateRing = true; // Vibrate while a call rings
	boolean headset = true; // Check the proximity after a call with a wired headset on
	boolean ringMissed = true; // Check the proximity after a missed call
	boolean vibrateOn = true; // Vibrate once on screen on
	boolean ring = true; // No check while the phone rings
	boolean alert = true; // No check while an alarm is active
	boolean google = true; // No check after a voice command
	boolean debug = false; // Toast on each screen event
	/**
	 * ServiceOFFTest expects far readings within this window to keep the service listening, and a
	 * value of 0 to let the next far reading stop it.
	 */
	int sensorTimeout = 5; // Seconds
	int handlerTime = 500; // Milliseconds
	float defaultServiceLimit = 0;

	//**********************************************************************************************
	@Override
	public void onCreate() {
		super.onCreate();
		// Screen on/off broadcasts reach only receivers registered at runtime
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// A new receiver is registered each time the Application is created and is never
		// unregistered, so it hears screen events for the whole life of the process.
		registerReceiver(new ScreenReceiver(), filter);
	}

	//**********************************************************************************************
	public boolean isCallRinging() { return callRinging; }
	public void setCallRinging(boolean callRinging) { this.callRinging = callRinging; }
	public boolean isAlarmActive() { return alarmActive; }
	public void setAlarmActive(boolean alarmActive) { this.alarmActive = alarmActive; }
	public boolean isVoiceCommand() { return voiceCommand; }
	public void setVoiceCommand(boolean voiceCommand) { this.voiceCommand = voiceCommand; }
	public void setDismissed(boolean dismissed) { this.dismissed = dismissed; }
	public void setLastAlarmTime(long lastAlarmTime) { this.lastAlarmTime = lastAlarmTime; }

	public boolean isVibrateRing() { return vibrateRing; }
	public boolean isHeadset() { return headset; }
	public boolean isRingMissed() { return ringMissed; }
	public boolean isVibrateOn() { return vibrateOn; }
	public boolean isRing() { return ring; }
	public boolean isAlert() { return alert; }
	public boolean isGoogle() { return google; }
	public boolean isDebug() { return debug; }
	public int getSensorTimeout() { return sensorTimeout; }
	public int getHandlerTime() { return handlerTime; }
	public float getDefaultServiceLimit() { return defaultServiceLimit; }
	//**********************************************************************************************
}
