/*
 * Handles an inline reply typed into a conversation notification, acting only on intents whose
 * action is "ringotel.car.action.Reply". It reads the session id extra and the RemoteInput text,
 * then finds the session. It replaces the conversation notification with a short "replied" notice
 * and cancels that notice after 500 ms. Last it sends a delivery report and, if there is reply
 * text, sends that text as a message in the session.
 */
package smile.android.api.car;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.SessionInfo;

public class MessageReplyReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageReplyReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if ("ringotel.car.action.Reply".equals(intent.getAction())) {

            String sessionId = intent.getStringExtra("sessionId");
            CharSequence reply = getMessageText(intent);

            Log.d(TAG, "Conversation  " + sessionId + " reply " + reply);
            if (sessionId != null) {

                final SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);

                // An unknown session ends handling before any notification, report or message, so
                // the reply is dropped.
                if (sessionInfo == null) {
                    return;
                }

                Log.d(TAG, "Got reply (" + reply + ") for ConversationId " + sessionInfo);

                final NotificationManager notificationManager = (NotificationManager)  ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting under the same int id as the conversation notification replaces that
                // notification in place rather than adding a second one.
                final Notification notification =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(NotificationsUtils.getLogo())
                                .setLargeIcon(NotificationsUtils.getLargeBitmap(sessionInfo))
                                .setContentText(context.getString(R.string.message_replied))
                                .build();

                notificationManager.notify((int) sessionInfo.getCreated(), notification);

                // close the notification after a short delay
                TimerExecutor.getInstance().setMyAction(      () ->  notificationManager.cancel((int) sessionInfo.getCreated())).startWithDelay(500);

                SendRequest.sendDeliveryReport(sessionInfo);

                // The delivery report above is sent even when no reply text was found; only the
                // message send depends on the text.
                if (reply != null) {
                    ClientSingleton.getClassSingleton().getClientConnector().sendMessage(reply.toString(), sessionInfo);
                }
            }

        }
    }

    /**
     * Extracts the reply text from the RemoteInput results carried by the intent.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        Log.d(TAG, "Got reply remoteInput " + remoteInput);
        if (remoteInput != null) {
            // This loop only logs each key and value of the results. The returned text is the
            // entry stored under Constants.ACTION_EXTRAS_REPLY, which is null if that key is
            // absent.
            for (Object key : remoteInput.keySet()) {
                String keyword = key.toString();
                Log.d(TAG, "Got reply key = " + keyword + " value = " + remoteInput.get(keyword));

            }
            return remoteInput.getCharSequence(Constants.ACTION_EXTRAS_REPLY);
        }


        // No RemoteInput results were attached to the intent, so there is no reply text.
        return null;
    }
}
