package smile.android.api.contactbook;

import java.util.List;

import smile.cti.client.ContactInfo;

/**
 * A screen that shows the phone's contact book. ContactBookPhones.getContactBookPhones calls it on
 * the UI thread: once with the contacts, and again when their photos are loaded.
 */
public interface IContactsObserver {

    void updateContactsList(List<ContactInfo> contacts);
}
