package smile.android.api.listeners;

import android.content.Intent;

import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.RingotelNotificationReceiver;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * What the app does with a message that arrives or goes away: the screens get the broadcast
 * (MESSAGE_RECEIVED, CALL_MESSAGE_RECEIVED for call records, REMOVED_MESSAGE) with "messageId",
 * "sessionId", "status" and "type", and a message from someone else may raise a notification.
 */
public class MessageInfoAction {

    /**
     * Call records (type 8) and callback requests (type 21).
     */
    private static boolean isCallMessage(MessageInfo messageInfo) {
        return messageInfo.getType() == 8 || messageInfo.getType() == 21;
    }

    private static Intent getIntent(String action, MessageInfo messageInfo, SessionInfo sessionInfo) {
        Intent intent = new Intent(action);
        intent.putExtra("messageId", messageInfo.getId());
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        intent.putExtra("status", messageInfo.getStatus());
        intent.putExtra("type", messageInfo.getType());
        return intent;
    }

    public static void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) {
        if (messageInfo == null || sessionInfo == null) {
            return;
        }
        boolean isCall = isCallMessage(messageInfo);
        String action = isCall ? IntentConstants.CALL_MESSAGE_RECEIVED : IntentConstants.MESSAGE_RECEIVED;
        ClientSingleton.getApplicationContext().sendBroadcast(getIntent(action, messageInfo, sessionInfo));

        // Typing indications are shown in the chat only.
        if (messageInfo.getType() == 14) {
            return;
        }
        String myId = ClientSingleton.getClassSingleton().getClientConnector() != null
                ? ClientSingleton.getClassSingleton().getClientConnector().getUserId() : null;
        if (myId != null && myId.equals(messageInfo.getSenderId())) {
            return;
        }
        RingotelNotificationReceiver.hasMessage(isCall ? IntentConstants.CALL_MESSAGE_RECEIVED
                : IntentConstants.NOTIFY_MESSAGE_RECEIVED, sessionInfo, messageInfo);
    }

    public static void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo) {
        if (messageInfo == null || sessionInfo == null) {
            return;
        }
        ClientSingleton.getApplicationContext().sendBroadcast(getIntent(IntentConstants.REMOVED_MESSAGE, messageInfo, sessionInfo));
    }
}
