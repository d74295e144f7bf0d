package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import smile.android.api.util.diffutils.ContactInfoObject;

/**
 * The screen hosting a list of contacts that also shows contact groups.
 */
public interface IContactGroupInterface extends OnListFragmentInteractionListener {

    void callContactsGroupAction(ContactInfoObject contactsGroup);

    void contactBookImportAction(ContactInfoObject contactInfoObject);
}
