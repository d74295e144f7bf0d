/*
 * Compares two snapshots of session lists for RecyclerView's DiffUtil. Two items are the same when
 * their session ids are equal, and their contents are the same when the string forms of their last
 * messages are equal. The constructor copies both lists into its own ArrayLists, so adding or
 * removing elements in the caller's lists afterwards does not change the sizes or positions this
 * diff sees.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public class CallsDiffUtilCallback extends DiffUtil.Callback {
    private List<SessionInfoObject> oldList = new ArrayList<>();
    private List<SessionInfoObject> newList = new ArrayList<>();

    public CallsDiffUtilCallback(List<SessionInfoObject> oldList, List<SessionInfoObject> newList) {

        this.oldList.clear();
        this.oldList.addAll(oldList);
        this.newList.clear();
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
        // A position outside either list returns false instead of throwing.
        if (oldPosition < oldList.size() && newPosition < newList.size()) {
            SessionInfoObject oldConversation = oldList.get(oldPosition);
            SessionInfoObject newConversation = newList.get(newPosition);

            // The session ids are compared with equals, so a null id on the old item would throw
            // here.
            return (oldConversation.getSessionId().equals(newConversation.getSessionId()));
        } else {
            return false;
        }
    }


    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {

        if (oldPosition < oldList.size() && newPosition < newList.size()) {
            SessionInfoObject oldConversation = oldList.get(oldPosition);
            SessionInfoObject newConversation = newList.get(newPosition);

            // Only the last message's text form is compared. A change to any other field leaves
            // the row reported as unchanged, so the list will not redraw it.
            return (oldConversation.getLastMessage().toString().equals(newConversation.getLastMessage().toString()));
        } else {
            return false;
        }
    }

}
