package smile.android.api.util.diffutils;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

/**
 * A section header row among the sessions of a list: mode 0 heads the pinned sessions, 1 the
 * others. It shows its label through toString.
 */
public class SessionsListHeader extends SessionInfo {
    private final int modeOfHeader;
    private final String label;

    /**
     * The label is the string "list_header_pinned" or "list_header_others"; a missing string
     * throws here, and the lists then go on without the header.
     */
    public SessionsListHeader(int modeOfHeader) {
        this.modeOfHeader = modeOfHeader;
        this.label = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton()
                .getStringResourceId(modeOfHeader == 0 ? "list_header_pinned" : "list_header_others"));
    }

    public int getModeOfHeader() {
        return modeOfHeader;
    }

    @Override
    public String toString() {
        return label;
    }
}
