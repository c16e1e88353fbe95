/*
 * Sets the shared voice-command flag in Globals when a broadcast arrives whose action contains
 * VOICE_COMMAND. ScreenReceiver clears the flag on screen-off and reads it on screen-on.
 */
package ru.alroro.newcsslscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//**************************************************************************************************************
public class VoiceCommandReceiver extends BroadcastReceiver {

	Globals globals; // Глобальные параметры программы

	//**********************************************************************************************************
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		globals = (Globals) context.getApplicationContext(); // Получает доступ к глобальным переменным

		// A substring match accepts any action containing VOICE_COMMAND; a null action is skipped.
		if ((action != null) && (action.contains("VOICE_COMMAND")))
			globals.setVoiceCommand(true);
	}
	//**********************************************************************************************************
}
