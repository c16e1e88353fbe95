/*
 * Reacts to the screen turning off or on. Each event broadcasts a fingerprint on/off action and
 * updates shared flags in Globals. Screen-on also starts ServiceOFF, the proximity check, unless a
 * ringing call, an active alarm or a voice command is in progress with its option enabled.
 * Screen-off stops that service again.
 */
package ru.alroro.newcsslscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.Toast;

//**************************************************************************************************
public class ScreenReceiver extends BroadcastReceiver {

    Globals globals; // Глобальные параметры программы

    Intent serviceIntent = null; // Переменная сервиса
    Intent fingerprintIntent = null;

    //*********************************************************************************************************
    @Override
    public void onReceive(final Context context, final Intent intent) {
        globals = (Globals) context.getApplicationContext(); // Получает доступ к глобальным переменным
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // Вибратор

        // Debug mode shows the default service limit on every event this receiver gets, before the
        // action is checked.
        if (globals.isDebug())
            Toast.makeText(context, "On: " + Float.toString(globals.getDefaultServiceLimit()), Toast.LENGTH_SHORT).show(); // Всплывающее окно
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // Экран отключен

            fingerprintIntent = new Intent();
            fingerprintIntent.setAction("ru.alroro.newcsslscreen.fingerprint.off");
            context.sendBroadcast(fingerprintIntent); // Завершение фонового сервиса

            // PhoneStateReceiver may have started ServiceOFF before any SCREEN_ON here did.
            if (serviceIntent == null)
                serviceIntent = new Intent(context, ServiceOFF.class);
            // stopService matches by component, so a new intent naming ServiceOFF stops the
            // running service whichever receiver started it.
            context.stopService(serviceIntent); // Остановка сервиса

            globals.setDismissed(false);
            // Both branches stamp the current time, so this value marks the latest screen change.
            globals.setLastAlarmTime(System.currentTimeMillis());
            globals.setAlarmActive(false);
            globals.setVoiceCommand(false);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) // Экран включен

        {
            fingerprintIntent = new Intent();
            fingerprintIntent.setAction("ru.alroro.newcsslscreen.fingerprint.on");
            context.sendBroadcast(fingerprintIntent); // Запуск фонового сервиса

            globals.setDismissed(true);
            globals.setLastAlarmTime(System.currentTimeMillis());
            if (globals.isVibrateOn() && vibrator.hasVibrator())

                vibrator.vibrate(100); // Вибрация однократная

            // Each pair needs both the user option and the live flag. For example, with the ring
            // option on while PhoneStateReceiver has set callRinging, the method returns here and
            // no proximity check starts.
            if (((globals.isRing() && globals.isCallRinging()))
                    || ((globals.isAlert() && globals.isAlarmActive()))
                    || ((globals.isGoogle() && globals.isVoiceCommand()))
                    )   return;

            serviceIntent = new Intent(context, ServiceOFF.class);
            context.startService(serviceIntent); // Запуск сервиса
        }

    }
    //**********************************************************************************************************
}
