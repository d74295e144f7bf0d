/*
 * Handles the decline or hang-up action: it stops the ringtone and disconnects the line the intent
 * names.
 */
package smile.android.api.audio.call.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * The "decline" / "hang up" action of the call notification.
 */
public class DropCallReceiver extends BroadcastReceiver {

    private static final String TAG = "DropCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LineInfo lineInfo = CallReceiverUtils.getLineInfo(intent);
        ClientSingleton.toLog(TAG, "onReceive lineInfo=" + lineInfo);
        // The ringtone stops even when no line is found, so the action always silences the call.
        ClientSingleton.getClassSingleton().stopRingtone();
        if (lineInfo != null) {
            ClientSingleton.getClassSingleton().onDisconnectCallByButtonClick(lineInfo, true);
        }
    }
}
