package smile.android.api.audio.call.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * The "silence" action of the call notification: stops the ringtone, the call keeps ringing.
 */
public class StopRingtoneReceiver extends BroadcastReceiver {

    private static final String TAG = "StopRingtoneReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ClientSingleton.toLog(TAG, "onReceive");
        ClientSingleton.getClassSingleton().stopRingtone();
        ClientSingleton.getClassSingleton().repaintNotification();
    }
}
