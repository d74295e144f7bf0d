/*
 * Wraps one row of the create-session list: either any object, usually a ContactInfo, or a
 * placeholder whose label is a localized section title chosen by an empty mode. toString returns
 * the item's text, which the adapter uses for first letters and sections. getState and
 * getContactInfo only answer for ContactInfo items and otherwise return -1 or null.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class AddItemObject {
    private Object item = "";
    private int emptyMode = -1;

    /**
     * Mode 0 gives the favorites title and 1 the my-team title. Any other value, including -1,
     * gives the phones title.
     */
    public AddItemObject(int emptyMode) {
        this.emptyMode = emptyMode;
        if (emptyMode == 0)
            this.item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_favorite);
        else if (emptyMode == 1)
            this.item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_my_team);
        else
            this.item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_phones);
    }

    public AddItemObject(Object item) {
        this.item = item;
    }

    public int getEmptyMode() {
        return this.emptyMode;
    }
    public Object getItem() { return item; }
    public int getState() {
        if(item instanceof ContactInfo) {
            ContactInfo infoItem = (ContactInfo) item;
            return infoItem.getState();
        }
        return -1;
    }
    @Override
    public String toString() { return item.toString(); }
    public ContactInfo getContactInfo() {
        if(item instanceof ContactInfo) {
            return (ContactInfo) item;
        }
        return null;
    }
}
