package smile.ringotel.it.sessions.chat.chatfragment;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import smile.cti.client.MessageInfo;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

/**
 * Compares two versions of a chat's message list: a message is the same item when its id is, a day
 * line when it shows the same day; contents are the same while text, kind, state and code are.
 */
public class ObjectDiffUtilCallback extends DiffUtil.Callback {

    private final List<Object> oldList = new ArrayList<>();
    private final List<Object> newList = new ArrayList<>();

    public ObjectDiffUtilCallback(List oldList, List newList) {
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
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        if (oldItem instanceof MessageInfoDay || newItem instanceof MessageInfoDay) {
            return oldItem instanceof MessageInfoDay && newItem instanceof MessageInfoDay
                    && Objects.equals(((MessageInfoDay) oldItem).getContent(), ((MessageInfoDay) newItem).getContent());
        }
        if (oldItem instanceof MessageInfo && newItem instanceof MessageInfo) {
            String oldId = ((MessageInfo) oldItem).getId();
            return oldId != null && oldId.equals(((MessageInfo) newItem).getId());
        }
        return oldItem == newItem;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        if (oldItem instanceof MessageInfo && newItem instanceof MessageInfo) {
            MessageInfo oldMessage = (MessageInfo) oldItem;
            MessageInfo newMessage = (MessageInfo) newItem;
            // The same object in both lists may have changed in place (marks, edits): it is
            // redrawn, as the old state is not known.
            return oldMessage != newMessage
                    && Objects.equals(oldMessage.getContent(), newMessage.getContent())
                    && oldMessage.getType() == newMessage.getType()
                    && oldMessage.getStatus() == newMessage.getStatus()
                    && oldMessage.getCode() == newMessage.getCode();
        }
        return oldItem == newItem;
    }
}
