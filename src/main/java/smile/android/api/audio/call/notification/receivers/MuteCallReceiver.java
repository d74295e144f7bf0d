package smile.android.api.audio.call.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * The "mute" action of the call notification: turns the microphone mute over and redraws the
 * notification with the new state.
 */
public class MuteCallReceiver extends BroadcastReceiver {

    private static final String TAG = "MuteCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean mute = !ClientSingleton.getClassSingleton().isMicrophoneMute();
        ClientSingleton.toLog(TAG, "onReceive mute=" + mute);
        ClientSingleton.getClassSingleton().setMicrophoneMute(mute);
        ClientSingleton.getClassSingleton().repaintNotification();
    }
}
