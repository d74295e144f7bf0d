package smile.android.api.util.diffutils;

import java.util.Comparator;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Newest first. Mode 0 orders by the last call (the calls list), any other mode by the last
 * chat message (the chats list). Sessions without one go last; ties go by name.
 */
public class SessionsComparator implements Comparator<SessionInfo> {
    private final int mode;

    public SessionsComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(SessionInfo s1, SessionInfo s2) {
        int byTime = Long.compare(getTime(s2), getTime(s1));
        if (byTime != 0) {
            return byTime;
        }
        return String.valueOf(s1).compareToIgnoreCase(String.valueOf(s2));
    }

    private long getTime(SessionInfo sessionInfo) {
        MessageInfo messageInfo = mode == 0 ? sessionInfo.getLastCall() : sessionInfo.getLastChatMessage();
        if (messageInfo == null) {
            messageInfo = sessionInfo.getLastMessage();
        }
        return messageInfo == null ? 0 : messageInfo.getTime();
    }
}
