package smile.android.api.listeners;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import smile.android.api.client.ClientUtils;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * Turns per-session events into broadcasts. Received and removed messages are delegated to
 * MessageInfoAction.
 */
public class SessionListener implements SessionEventListener {
    String TAG = "SessionListener";

    /**
     Состояние сессии изменилось
     */
    @Override
    public void sessionEvent(int event, SessionInfo sessionInfo) {
        // Event 2 returns before the log line, so it is the only event not logged.
        if (event == 2) {
            return;
        }

        // Event 3 refreshes the avatar cached under the session id. The old entry is always
        // dropped, and a broadcast goes out only when a thumbnail was extracted. Events other than
        // 3 and 4 are only logged.
        if(event == 3){
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(sessionInfo.getSessionId());
            if(sessionInfo.hasAvatar()) {
                            File imageFile = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
                            if(imageFile != null && imageFile.exists()){
                                final Bitmap thumbnail = ImageCache.extractThumbnail(imageFile);
                                if(thumbnail != null) {
                                    ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), thumbnail);
                                    final Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
                                    intent.putExtra("event", event);
                                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                                    ClientSingleton.getApplicationContext().sendBroadcast(intent);
                                }
                            }
            }
        }else if(event == 4){
            final Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
            intent.putExtra("event", event);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
        }

        ClientSingleton.toLog(TAG, "sessionEvent: " + this.hashCode() + " sessionInfo=" + sessionInfo + " event=" + event);
    }

    /**
     Сессия загружена
     */
    @Override
    public void messagesLoaded(List<MessageInfo> messages, SessionInfo sessionInfo) {
        final Intent intent = new Intent(IntentConstants.MESSAGES_LOADED);
        intent.putExtra("sessionId",sessionInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);

        // A recount is requested only when the loaded session has unread messages. Repeated calls
        // are debounced in NewMessagesControl.
        if(sessionInfo.getNewMessagesCount() > 0) {
            NewMessagesControl.getInstance().checkNewMessages();
        }
    }

    /**
     Сообщение получено
     */
    @Override
    public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) {
        // Only statuses -1, 0, 3, 5 and 6 reach MessageInfoAction. All others are ignored here.
        if(messageInfo.getStatus() == -1 ||
                messageInfo.getStatus() == 3 ||
                messageInfo.getStatus() == 5 ||
                messageInfo.getStatus() == 6 ||
                messageInfo.getStatus() == 0) {

            MessageInfoAction.messageReceived(messageInfo, sessionInfo);


        }
    }

    /**
     Сообщение изменено
     */
    @Override
    public void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo) {
        // type 2: file message
        if((messageInfo.getStatus() == 3
                || messageInfo.getStatus() == 0) && messageInfo.getType() == 2) {
            // The cast expects every type 2 message to be a FileInfo. Any other class would throw
            // ClassCastException.
            ClientUtils.transferComplete((FileInfo) messageInfo);
        }
        final Intent intent = new Intent(IntentConstants.UPDATED_MESSAGE);
        intent.putExtra("messageId", messageInfo.getId());
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);

        // The notification for this message is cleared after every update, whatever its status.
        NotificationsUtils.clearNotification(sessionInfo, messageInfo);
    }

    /**
     Сообщение удалено
     */
    @Override
    public void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo) {
        MessageInfoAction.messageRemoved(messageInfo, sessionInfo);
        NotificationsUtils.clearNotification(sessionInfo, messageInfo);
    }
}
