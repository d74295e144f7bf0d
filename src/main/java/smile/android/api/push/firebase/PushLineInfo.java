package smile.android.api.push.firebase;

import smile.cti.client.LineInfo;

/**
 * A ringing line made from a push message, before the real line of the call exists. Lines are
 * known by their hashCode across the app, and every push line has the same one,
 * PUSH_LINE_INFO_HASHCODE. The answer or drop chosen on it is kept as its LineAction, so
 * DeviceLine can apply it to the real line when that arrives.
 */
public class PushLineInfo extends LineInfo {

    public static final int PUSH_LINE_INFO_HASHCODE = 0x70757368;

    public enum LineAction {
        EMPTY_ACTION,
        ANSWERED_CALL,
        DROPPED_CALL
    }

    private final String number;
    private final String contactName;
    private final long timestamp;
    private volatile LineAction lineAction = LineAction.EMPTY_ACTION;

    /**
     * @param number      the caller's number from the push
     * @param contactName the caller's name from the push; the number when it has none
     */
    public PushLineInfo(String number, String contactName) {
        super("push");
        this.number = number == null ? "" : number;
        this.contactName = contactName == null || contactName.isEmpty() ? this.number : contactName;
        this.timestamp = System.currentTimeMillis();
        // The line rings, with the number as connected number.
        setState(2, this.number);
    }

    public String getNumber() {
        return number;
    }

    public String getContactName() {
        return contactName;
    }

    /**
     * When the push arrived, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public LineAction getLineAction() {
        return lineAction;
    }

    public void setLineAction(LineAction lineAction) {
        this.lineAction = lineAction == null ? LineAction.EMPTY_ACTION : lineAction;
    }

    @Override
    public String getPartyName() {
        return contactName;
    }

    @Override
    public String getPartyNumber() {
        return number;
    }

    @Override
    public int hashCode() {
        return PUSH_LINE_INFO_HASHCODE;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PushLineInfo;
    }

    @Override
    public String toString() {
        return contactName;
    }
}
