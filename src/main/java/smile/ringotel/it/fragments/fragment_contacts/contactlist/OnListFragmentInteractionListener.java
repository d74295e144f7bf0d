/*
 * Callbacks a contact list makes to its host screen: a tap or long press on a contact, a call to a
 * number, an invite.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import smile.cti.client.ContactInfo;

/**
 * The screen hosting a list of contacts.
 */
public interface OnListFragmentInteractionListener {

    void onContactItemInteraction(ContactInfo contactInfo, boolean flag);

    void onListLongClickFragmentInteraction(ContactInfo contactInfo);

    void onMakeCallInteraction(String number);

    void onInviteContact();
}
