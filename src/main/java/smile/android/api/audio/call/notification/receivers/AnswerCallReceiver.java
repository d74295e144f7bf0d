/*
 * Handles the answer action of the call notification: it finds the line from the intent, stops the
 * ringtone, answers the line, tells the call screen to show, then brings the app's launcher
 * activity to the front with the line's hash.
 */
package smile.android.api.audio.call.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * The "answer" action of the call notification: answers the line and brings up the call screen.
 */
public class AnswerCallReceiver extends BroadcastReceiver {

    private static final String TAG = "AnswerCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LineInfo lineInfo = CallReceiverUtils.getLineInfo(intent);
        ClientSingleton.toLog(TAG, "onReceive lineInfo=" + lineInfo);
        // With no line found, nothing is answered and the ringtone keeps playing.
        if (lineInfo == null) {
            return;
        }
        ClientSingleton.getClassSingleton().stopRingtone();
        ClientSingleton.getClassSingleton().setOnAnswerFromReceiver(lineInfo, false);
        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_SHOW_SCREEN, lineInfo);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // A receiver's context is not an activity, so the new-task flag is needed to start
            // one; reorder-to-front reuses a running instance.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Lets the started activity find the answered line by its hash.
            launchIntent.putExtra(Constants.LINE_INFO_HASH, lineInfo.hashCode());
            // A failed start is only logged; the line stays answered.
            try {
                context.startActivity(launchIntent);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "start activity error: " + e);
            }
        }
    }
}
