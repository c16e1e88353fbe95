/*
 * Reacts to a broadcast carrying a ringer-mode extra by logging its arrival and showing a long
 * toast with the mode number and a description; the receiver keeps no state between deliveries.
 */
package ru.alroro.newcsslscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

public class RingTypeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs each delivery before the mode is read, so every receipt is recorded even when no
        // toast follows.
        Log.d("RingTypeBR", "RingTypeBR");

        // A missing extra yields -1, which matches no case; with no default branch, that and any
        // other unlisted value end the method silently.
        int soundMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
        switch (soundMode) {
            case AudioManager.RINGER_MODE_NORMAL : {
                Toast.makeText(context, "Mode "+String.valueOf(soundMode)+" - Normal ringer mode: calls ring.", Toast.LENGTH_LONG).show();
                break;
            }
            case AudioManager.RINGER_MODE_VIBRATE : {
                Toast.makeText(context, "Mode "+String.valueOf(soundMode)+" - Vibrate ringer mode. Calls vibrate and do not ring.", Toast.LENGTH_LONG).show();
                break;
            }
            case AudioManager.RINGER_MODE_SILENT : {
                Toast.makeText(context, "Mode "+String.valueOf(soundMode)+" - Silent ringer mode. Calls neither ring nor vibrate.", Toast.LENGTH_LONG).show();
                break;
            }
            case AudioManager.MODE_IN_COMMUNICATION : {
                Toast.makeText(context, "Mode "+String.valueOf(soundMode)+" - In communication audio mode. An audio/video chat or VoIP call is established.", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
