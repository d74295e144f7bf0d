package smile.android.api.notification.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The "join the meeting" action of a chat notification whose last message is a meeting
 * invitation (type 23): opens the meeting link, removes the notification and marks the chat read.
 */
public class JoinMeetingReceiver extends BroadcastReceiver {

    private static final String TAG = "JoinMeetingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Constants.ACTION_JOIN_MEETING.equals(intent.getAction())) {
            return;
        }
        String sessionId = intent.getStringExtra("sessionId");
        Log.d(TAG, "onReceive sessionId=" + sessionId);
        if (sessionId == null) {
            return;
        }
        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
        if (sessionInfo == null) {
            return;
        }
        MessageInfo meeting = sessionInfo.getLastMessage();
        if (meeting != null && meeting.getType() == 23 && meeting.getContent() != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(meeting.getContent().trim()));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(browserIntent);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "no activity for " + meeting.getContent() + ": " + e);
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The conversation's notification id is its creation time narrowed to int.
        notificationManager.cancel((int) sessionInfo.getCreated());
        SendRequest.sendDeliveryReport(sessionInfo);
    }
}
