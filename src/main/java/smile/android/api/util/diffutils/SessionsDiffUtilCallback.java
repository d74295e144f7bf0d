/*
 * Both lists are filled only in the constructors and are never changed afterwards. The first
 * constructor turns each live SessionInfo into a CachedSessionInfo when the callback is built,
 * fixing its header mode and pinned flag at that moment, so the diff compares two frozen snapshots
 * rather than sessions that may still change. The second constructor takes SessionInfoObject lists
 * as they are. An old item and a new item of different kinds never match as items and always count
 * as changed.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.sessionutils.CachedSessionInfo;
import smile.cti.client.SessionInfo;

/**
 * Diffs session lists in one of two forms: a snapshot of CachedSessionInfo against the live
 * sessions (snapshotted here in the same way), or two lists of SessionInfoObject. Items are the
 * same session by id, and headers by their mode. Contents match when everything a row shows is
 * unchanged.
 */
public class SessionsDiffUtilCallback extends DiffUtil.Callback {
    /**
     * Depending on the constructor, these lists hold either CachedSessionInfo snapshots or
     * SessionInfoObject rows.
     */
    private final List<Object> oldList = new ArrayList<>();
    private final List<Object> newList = new ArrayList<>();
    private final int filter;

    /**
     * filter 1 compares the last call of each session (call lists), any other value the last
     * chat message.
     */
    public SessionsDiffUtilCallback(int filter, List<CachedSessionInfo> oldList, List<SessionInfo> newList) {
        this.filter = filter;
        this.oldList.addAll(oldList);
        // The loop walks a copy of the given list, so the caller's list is read only once, while
        // the copy is made.
        for (SessionInfo sessionInfo : new ArrayList<>(newList)) {
            CachedSessionInfo cached = new CachedSessionInfo(sessionInfo);
            if (sessionInfo instanceof SessionsListHeader) {
                // Only headers are given a header mode. Other sessions keep the mode the snapshot
                // starts with, and areItemsTheSame takes -1 to mean "not a header".
                cached.setModeOfHeader(((SessionsListHeader) sessionInfo).getModeOfHeader());
            }
            // The pinned flag is read from the client now, so pinning or unpinning a session shows
            // up as changed contents against the next snapshot.
            cached.setPinned(ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo));
            this.newList.add(cached);
        }
    }

    public SessionsDiffUtilCallback(List<SessionInfoObject> oldList, List<SessionInfoObject> newList) {
        // This filter has no effect, because the SessionInfoObject branches below never read it.
        this.filter = 1;
        this.oldList.addAll(oldList);
        this.newList.addAll(newList);
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        Object oldItem = oldList.get(oldPosition);
        Object newItem = newList.get(newPosition);
        if (oldItem instanceof CachedSessionInfo && newItem instanceof CachedSessionInfo) {
            CachedSessionInfo o = (CachedSessionInfo) oldItem;
            CachedSessionInfo n = (CachedSessionInfo) newItem;
            // When either side is a header, only the header modes count. Header 0 against header 0
            // is the same item, and header 0 against a session with mode -1 is not.
            if (o.getModeOfHeader() != -1 || n.getModeOfHeader() != -1) {
                return o.getModeOfHeader() == n.getModeOfHeader();
            }
            // A null old session id never matches, not even a null new one.
            return o.getSessionId() != null && o.getSessionId().equals(n.getSessionId());
        }
        if (oldItem instanceof SessionInfoObject && newItem instanceof SessionInfoObject) {
            // Objects.equals is used here, so two null session ids do count as the same item in
            // this form.
            return Objects.equals(((SessionInfoObject) oldItem).getSessionId(), ((SessionInfoObject) newItem).getSessionId());
        }
        // An old item and a new item of different kinds are never the same item.
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Object oldItem = oldList.get(oldPosition);
        Object newItem = newList.get(newPosition);
        if (oldItem instanceof CachedSessionInfo && newItem instanceof CachedSessionInfo) {
            CachedSessionInfo o = (CachedSessionInfo) oldItem;
            CachedSessionInfo n = (CachedSessionInfo) newItem;
            // The filter picks which last message is compared. With 1, the call time, id and
            // status of the last call are compared; otherwise those of the last chat message. A
            // new call therefore does not redraw a chat-list row that only shows chat times.
            return o.getModeOfHeader() == n.getModeOfHeader()
                    && o.getSessionStatus() == n.getSessionStatus()
                    && o.getPartyState() == n.getPartyState()
                    && o.isFavorite() == n.isFavorite()
                    && o.isNoDisturb() == n.isNoDisturb()
                    && o.isPinned() == n.isPinned()
                    && o.getMissedCallsCount() == n.getMissedCallsCount()
                    && o.getMissedMessagesCount() == n.getMissedMessagesCount()
                    && (filter == 1 ? o.getMessageCallTime() == n.getMessageCallTime() : o.getMessageChatTime() == n.getMessageChatTime())
                    && Objects.equals(o.getCallDuration(), n.getCallDuration())
                    && Objects.equals(o.getLastMessageId(filter), n.getLastMessageId(filter))
                    && o.getLastMessageStatus(filter) == n.getLastMessageStatus(filter);
        }
        if (oldItem instanceof SessionInfoObject && newItem instanceof SessionInfoObject) {
            SessionInfoObject o = (SessionInfoObject) oldItem;
            SessionInfoObject n = (SessionInfoObject) newItem;
            // The last messages are compared by their text, so two different objects with equal
            // text count as unchanged.
            return o.getLastMessage().toString().equals(n.getLastMessage().toString())
                    && Objects.equals(o.getLastMessageTime(), n.getLastMessageTime())
                    && Objects.equals(o.getCallDuration(), n.getCallDuration())
                    && o.getStatus() == n.getStatus()
                    && o.getPartyState() == n.getPartyState()
                    && o.getNewMessagesCount() == n.getNewMessagesCount()
                    && o.getIvCallResult() == n.getIvCallResult()
                    && o.getIvSessionState() == n.getIvSessionState()
                    && o.getIvFavoriteStatus() == n.getIvFavoriteStatus()
                    && String.valueOf(o.getSessionInfo()).equals(String.valueOf(n.getSessionInfo()));
        }
        // Items of different kinds always count as changed.
        return false;
    }
}
