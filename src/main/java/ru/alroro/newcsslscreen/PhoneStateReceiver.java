package ru.alroro.newcsslscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

//**************************************************************************************************
public class PhoneStateReceiver extends BroadcastReceiver {

	Globals globals; // Глобальные параметры программы

	Intent serviceIntent = null; // Переменная сервиса
	Intent wakeOnIntent;
	Intent wakeOffIntent;

	/**
	 * Static so the call state survives between broadcasts, which may each reach a new receiver
	 * instance.
	 */
	static boolean ringing = false; // Состояние звонка
	static boolean callAnswered = false; // Признак ответа на звонок

	//**********************************************************************************************************
	//* Служба прослушивания телефонных звонков

	@Override
	public void onReceive(final Context context, final Intent intent) {
		globals = (Globals) context.getApplicationContext(); // Получает доступ к глобальным переменным

		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // Вибратор

		long[] pattern = {0, 300, 300}; // Схема вибрации

		Log.d("RingOn", intent.getAction());

		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			// Получение состояния звонка
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			// Если поступил телефонный звонок
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) { // Входящий звонок или уведомление о звонке
				// The callRinging flag lets ScreenReceiver skip the proximity lock while the phone
				// rings.
				globals.setCallRinging(true);
				ringing = true; // Телефонный звонок обнаружен

				wakeOnIntent = new Intent();
				wakeOnIntent.setAction("ru.alroro.newcsslscreen.wake.on");
				context.sendBroadcast(wakeOnIntent); // Запуск фонового сервиса

				// Проверка состояния вибратора
				if (globals.isVibrateRing() == true) {
					Log.i("RingOn", "action vibrate");
					// Repeats from index 2 until cancel(), which the OFFHOOK and IDLE branches
					// call.
					vibrator.vibrate(pattern, 2); // Вибрация с задержкой
				}
			} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				// An answered call is never treated as missed at IDLE.
				callAnswered = true;
				if (globals.isCallRinging()) {
					Log.d("Check", "NOT CallRing");
					if (globals.isVibrateRing() == true) {
						Log.i("RingOn", "action vibrate cancel");
						vibrator.cancel();
					}
					globals.setCallRinging(false);
				}
			} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				wakeOffIntent = new Intent();
				wakeOffIntent.setAction("ru.alroro.newcsslscreen.wake.off");
				context.sendBroadcast(wakeOffIntent); // Завершение фонового сервиса

				if (globals.isVibrateRing() == true) {
					Log.i("RingOn", "action vibrate cancel");
					vibrator.cancel();
				}
				if (globals.isCallRinging()) {
					globals.setCallRinging(false);
				}

				// The headset check wins: with a wired headset and the option on, the missed-call
				// check is not reached.
				if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()
						&& globals.isHeadset()) { // Обнаружена гарнитура
					Log.d("RingOn", "Headset PlugIn!");
					serviceIntent = new Intent(context, ServiceOFF.class);
					context.startService(serviceIntent);
				} else {
					// A missed call means it rang and was not answered; ServiceOFF starts only if
					// isRingMissed is on.
					if ((ringing == true) && (callAnswered != true)) {
						Log.d("RingOn", "isRing_missed");
						if (globals.isRingMissed()) {
							Log.d("RingOn", "isRing_missed Lock Now!");
							serviceIntent = new Intent(context, ServiceOFF.class);
							context.startService(serviceIntent);
						}
					}
				}
				ringing = callAnswered = false; // The call is over
			}
		}
	}
	//**********************************************************************************************************

}
