/*
 * Snapshots the parts of a SessionInfo that a session list row needs, so the row can be redrawn
 * from plain fields. The constructor copies ids, times, statuses and counters once, so later
 * changes to the SessionInfo are not seen here. Only the input text, header mode and pinned flag
 * change afterwards, through their setters.
 */
package smile.android.api.util.sessionutils;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

public class CachedSessionInfo {
    private String sessionId;
    private boolean isFavorite;
    private int partyState;
    private boolean isNoDisturb;
    private int sessionStatus;
    private int callDuration;
    private long messageCallTime;
    private long messageChatTime;
    private int missedCallsCount;
    private int missedMessagesCount;

    private String lastCallId;
    private String lastChatMessageId;
    private String lastMessageId;
    private int lastChatMessageStatus;
    private int lastMessageStatus;
    private String inputText;
    private int modeOfHeader;

    private boolean isPinned;

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * When there is no last call or last chat message, those fields keep Java defaults (0 or
     * null). The last-message id and status start at "" and -1, so getLastMessageId and
     * getLastMessageStatus always have a fallback.
     */
    public CachedSessionInfo(SessionInfo sessionInfo) {
        lastMessageId = "";
        lastMessageStatus = -1;
        modeOfHeader = -1;
        this.sessionId = sessionInfo.getSessionId();
        this.sessionStatus = sessionInfo.getStatus();
        if (sessionInfo.getLastCall() != null) {
            this.callDuration = sessionInfo.getLastCall().getCallDuration();
            this.messageCallTime = sessionInfo.getLastCall().getTime();
            lastCallId = sessionInfo.getLastCall().getId();
        }

        if (sessionInfo.getLastChatMessage() != null) {
            this.messageChatTime = sessionInfo.getLastChatMessage().getTime();
            lastChatMessageId = sessionInfo.getLastChatMessage().getId();
            lastChatMessageStatus = sessionInfo.getLastChatMessage().getStatus();
        }
        if (sessionInfo.getLastMessage() != null) {
            lastMessageStatus = sessionInfo.getLastMessage().getStatus();
            lastMessageId = sessionInfo.getLastMessage().getId();
        }
        this.missedCallsCount = sessionInfo.getMissedCallsCount();
        this.missedMessagesCount = sessionInfo.getNewMessagesCount();
        this.partyState = sessionInfo.getPartyState();
        // Favorite and do-not-disturb flags are derived by SessionInfoUtils from session
        // properties and parties rather than copied from a single getter.
        this.isFavorite = SessionInfoUtils.isFavorite(sessionInfo);
        this.isNoDisturb = SessionInfoUtils.isNoDisturb(sessionInfo);
    }

    //getters
    public String getSessionId() {
        return sessionId;
    }

    public int getSessionStatus() {
        return sessionStatus;
    }

    /**
     * The duration is kept in seconds and multiplied by 1000 before formatting, so a 75-second
     * call passes 75000. A zero or negative duration gives null, the same rule as
     * SessionInfoUtils.getCallDuration.
     */
    public String getCallDuration() {
        return callDuration > 0 ? "(" + ClientSingleton.getClassSingleton().getDuration(((long) callDuration)*1000) + ")" : null;
    }

    public long getMessageCallTime() {
        return messageCallTime;
    }

    public long getMessageChatTime() {
        return messageChatTime;
    }

    public int getMissedCallsCount() {
        return missedCallsCount;
    }

    public int getMissedMessagesCount() {
        return missedMessagesCount;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public int getPartyState() {
        return partyState;
    }

    public boolean isNoDisturb() {
        return isNoDisturb;
    }

    /**
     * FILTER 1 picks the last call id, any other value the last chat message id. A null or empty
     * id falls back to the overall last message id, so FILTER 1 with no last call returns
     * lastMessageId.
     */
    public Object getLastMessageId(int FILTER) {
        String messageId = (FILTER == 1 ? lastCallId != null ? lastCallId : "" : lastChatMessageId != null ? lastChatMessageId : "");
        return messageId.isEmpty() ? lastMessageId : messageId;
    }

    /**
     * FILTER 1 yields the overall last message status, which defaults to -1; other values yield
     * the last chat message status, which defaults to 0.
     */
    public int getLastMessageStatus(int FILTER) {
        return FILTER == 1 ? lastMessageStatus : lastChatMessageStatus;
    }

    public int getModeOfHeader() {
        return modeOfHeader;
    }

    public void setModeOfHeader(int modeOfHeader) {
        this.modeOfHeader = modeOfHeader;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }
}
