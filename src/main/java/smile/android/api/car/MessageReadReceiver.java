/*
 * Handles a broadcast that marks a conversation as read. It takes the session id from the intent
 * extras and looks the session up in the client singleton. It then cancels that session's
 * notification and sends a delivery report. Nothing happens when the extra is missing or no
 * session matches it.
 */
package smile.android.api.car;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

public class MessageReadReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageReadReceiver";

    /**
     * get the sessionId, cancel the conversation's notification and send a delivery report
     *
     * @param context receiver context
     * @param intent  intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive");

        String sessionId = intent.getStringExtra("sessionId");
        Log.d(TAG, "Conversation sessionId " + sessionId + " was read");
        if (sessionId != null) {
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);

            if (sessionInfo != null) {
                Log.d(TAG, "Conversation " + sessionInfo + " was read sessionInfo.hashCode(): " + sessionInfo.hashCode() + " \ncreated: " + sessionInfo.getCreated());
                NotificationManager notificationManager = (NotificationManager)   ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);

                // The notification id is the session's creation value narrowed to int.
                // MessageReplyReceiver posts and cancels under the same id, so both receivers
                // address one notification per session.
                notificationManager.cancel((int) sessionInfo.getCreated());
                SendRequest.sendDeliveryReport(sessionInfo);
            }
        }
    }

}
