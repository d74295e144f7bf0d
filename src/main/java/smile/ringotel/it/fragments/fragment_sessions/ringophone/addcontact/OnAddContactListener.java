package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import java.util.List;

import smile.cti.client.ContactInfo;

/**
 * Host of the contact picker of a group chat: besides the picks it tells the list what to offer.
 */
public interface OnAddContactListener extends smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener {

    /**
     * The members of the chat; while administrators are chosen, only they are listed.
     */
    List<ContactInfo> getParties();

    /**
     * The user ids of the chat's administrators.
     */
    List<String> getListOfAdmins();

    /**
     * True while administrators are chosen rather than members.
     */
    boolean isAddAdministrators();

    /**
     * Contacts that are no users of the company (phone contacts) are listed too.
     */
    boolean isWithExternalContacts();

    /**
     * Users of the company are left out.
     */
    boolean isWithOutUsers();

    /**
     * Parking slots are left out.
     */
    boolean isWithOutSlots();

    /**
     * The list has its first rows; the host may now let it react to scrolling.
     */
    void addScrollListener();
}
