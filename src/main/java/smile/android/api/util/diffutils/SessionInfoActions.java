package smile.android.api.util.diffutils;

import smile.cti.client.SessionInfo;

/**
 * The values a session row shows, worked out by SessionInfoObject from the session's last
 * message (of any kind) and handed out as plain values.
 */
public class SessionInfoActions {

    private static SessionInfoObject of(SessionInfo sessionInfo) {
        return new SessionInfoObject(sessionInfo, SessionInfoObject.SessionType.SESSION_OTHER);
    }

    /**
     * {text, time, text color, call result icon, call duration, message status icon}.
     */
    public static Object[] getLastMessage(SessionInfo sessionInfo) {
        SessionInfoObject o = of(sessionInfo);
        return new Object[]{o.getLastMessage(), o.getLastMessageTime(), o.getLastMessageColor(),
                o.getIvCallResult(), o.getCallDuration(), o.getLastMessageStatus()};
    }

    /**
     * {state icon, whether the group state is shown}.
     */
    public static Object[] getState(SessionInfo sessionInfo) {
        SessionInfoObject o = of(sessionInfo);
        return new Object[]{o.getIvSessionState(), o.isGroupState()};
    }

    public static boolean getLastMessageStatus(SessionInfo sessionInfo) {
        return of(sessionInfo).isMessageReaded();
    }

    public static int getFavoriteStatus(SessionInfo sessionInfo) {
        return of(sessionInfo).getIvFavoriteStatus();
    }
}
