/*
 * Decides, on a pool thread, whether an incoming message event should raise a notification through
 * NotificationsUtils, or whether shown notifications should be cleared. hasMessage does nothing
 * without a client connector and treats a null session as a clear-only request. Otherwise it
 * weighs do-not-disturb, message status and type, and the resumed activity. The static
 * currentSessionInfo, assigned outside this class, is compared with the incoming session while the
 * chat activity is resumed, so only other sessions are notified there. sendNotify wraps
 * notifyMessage so that its exceptions are logged rather than thrown.
 */
package smile.android.api.notification;

import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class RingotelNotificationReceiver 
 {
  private final String TAG = this.getClass().getSimpleName();
  public static SessionInfo currentSessionInfo;

  /**
   * With no session this overload can only clear notifications, and only when action is
   * CLEAR_NOTIFICATION.
   */
  public static void hasMessage(String action) {
    hasMessage(action,null,null);
  }

  public static void sendNotify(SessionInfo session){
    try {
      NotificationsUtils.getInstance().notifyMessage(session);
    } catch (Exception e) {
      ClientApplication.errorToLog(e);
    }
  }

  /**
   * Does nothing without a client connector; with a null session it only clears. The work runs on the thread
   * pool, so the caller returns before any notification is shown.
   */
  public static void hasMessage(final String action,final SessionInfo session,final MessageInfo message) {
    if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
      if (session == null) {
        if (IntentConstants.CLEAR_NOTIFICATION.equals(action)) {
          ThreadPoolManager.getInstance().execute(() -> NotificationsUtils.getInstance().clearNotification());
        }
      } else {
        ThreadPoolManager.getInstance().execute(() -> {
              // A session whose "nodisturb" property is true, or any active line, suppresses the
              // notify paths. Clearing still happens.
              boolean nodisturb = (session.getProperty("nodisturb") != null && (Boolean) session.getProperty("nodisturb")) || ClientSingleton.getClassSingleton().getActiveLine()!=null;
              if (action.equals(IntentConstants.CALL_MESSAGE_RECEIVED)) {
                if (!nodisturb) {
                  // On the call-message path, every status except 6 is notified when not
                  // suppressed.
                  if (message.getStatus() == 6) {
                    // messages with status 6 are not notified
                  } else {
                    NotificationsUtils.getInstance().notifyMessage(session);
                  }
                }
              } else if (action.equals(IntentConstants.NOTIFY_MESSAGE_RECEIVED)) {
                // first check if this session should not be displayed
                if (message != null && !(nodisturb)) {
                  // Sessions for which ifContactRequested is true are notified regardless of
                  // message status, type or foreground screen.
                  if (ClientSingleton.getClassSingleton().ifContactRequested(session)) {
                    try {
                      NotificationsUtils.getInstance().notifyMessage(session);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  } else if (message.getStatus() == 1) {
                    if (message.getType() == 20) {
                      sendNotify(session);
                    } else {
                      // When the app is unlocked and in the foreground, any screen other than
                      // RingotelChatActivity notifies. The chat screen notifies only for a session
                      // whose id differs from currentSessionInfo's, so a null currentSessionInfo
                      // there sends nothing.
                      if (!ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground()
                              && !ClientSingleton.getClassSingleton().isAppInBackground()) {
                        if (Foreground.currentResumedActivity != null) {
                          if (!Foreground.currentResumedActivity.getClass().getSimpleName().equals("RingotelChatActivity")) {
                            sendNotify(session);
                          } else {
                            if (Foreground.currentResumedActivity.getClass().getSimpleName().equals("RingotelChatActivity")) {
                              try {
                                if (currentSessionInfo != null && !currentSessionInfo.getSessionId().equals(session.getSessionId())) {
                                  sendNotify(session);
                                }
                              } catch (Exception e) {
                                e.printStackTrace();
                              }
                            }
                          }
                        } else {
                          // No tracked resumed activity is treated like a screen other than the
                          // chat one.
                          sendNotify(session);
                        }
                      } else {
                        // A locked, secured or backgrounded device always gets the notification.
                        sendNotify(session);
                      }
                    }
                  }
                }
              } else if (action.equals(IntentConstants.CLEAR_NOTIFICATION)) {
                NotificationsUtils.getInstance().clearNotification();
              }
            });
        }
    }
  }
}
