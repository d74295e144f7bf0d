/*
 * DiffUtil asks for both sizes, then calls areItemsTheSame on position pairs and
 * areContentsTheSame only for pairs it has judged the same item. Both checks reduce each item to a
 * string, so ContactInfoObject rows, bare ContactInfo items and anything else compare the same
 * way. The "group:", "contact:" and "item:" prefixes keep the three kinds of key apart, so a group
 * row can never match a contact.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;

/**
 * Diffs contact lists holding ContactInfoObject or ContactInfo items. Items are the same
 * contact by user id; group rows (ContactInfoObject without a contact) by mode and label.
 * Contents match when the name, number, state, status, favorite flag and search text are
 * unchanged. Both lists are copied.
 */
public class ContactsDiffUtilCallback extends DiffUtil.Callback {
    private final List<Object> oldList;
    private final List<Object> newList;

    public ContactsDiffUtilCallback(List<?> oldList, List<?> newList) {
        // Because these are copies, later changes to the caller's lists do not change the sizes or
        // items the diff sees.
        this.oldList = new ArrayList<>(oldList);
        this.newList = new ArrayList<>(newList);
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
        String oldKey = getKey(oldList.get(oldPosition));
        // A null old item gives a null key and never matches anything, not even a null new item.
        return oldKey != null && oldKey.equals(getKey(newList.get(newPosition)));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return Objects.equals(getContent(oldList.get(oldPosition)), getContent(newList.get(newPosition)));
    }

    private static String getKey(Object item) {
        if (item instanceof ContactInfoObject) {
            ContactInfoObject contact = (ContactInfoObject) item;
            if (contact.getContactInfo() == null) {
                // A row without a contact is keyed by its mode and its text, so mode 7 with text
                // "A" gives "group:7:A"; two group rows with the same mode and text count as one
                // item.
                return "group:" + contact.getMode() + ":" + contact;
            }
            return "contact:" + contact.getUserID();
        }
        if (item instanceof ContactInfo) {
            return "contact:" + ClientSingleton.getClassSingleton().getUserID((ContactInfo) item);
        }
        // Any other object is keyed by its text, so two such items that print alike are treated as
        // the same item.
        return item == null ? null : "item:" + item;
    }

    private static String getContent(Object item) {
        if (item instanceof ContactInfoObject) {
            ContactInfoObject contact = (ContactInfoObject) item;
            ContactInfo info = contact.getContactInfo();
            // A group row without info leaves out status and favorite, so only its text, number,
            // state, search data and speed dial number decide whether it changed.
            return contact + "|" + contact.getNumber() + "|" + contact.getState()
                    + "|" + (info == null ? "" : contact.getStatus() + "|" + info.isFavorite())
                    + "|" + contact.getSearchData() + "|" + contact.getSpeedDialNumber();
        }
        if (item instanceof ContactInfo) {
            ContactInfo info = (ContactInfo) item;
            return info + "|" + info.getNumber() + "|" + info.getState() + "|" + info.getStatus()
                    + "|" + info.isFavorite();
        }
        // A null item gives "null", so two null items count as unchanged.
        return String.valueOf(item);
    }
}
