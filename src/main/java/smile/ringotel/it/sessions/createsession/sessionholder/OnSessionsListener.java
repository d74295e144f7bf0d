package smile.ringotel.it.sessions.createsession.sessionholder;

import smile.cti.client.ContactInfo;

/**
 * Host of a contact list from which a chat is started.
 */
public interface OnSessionsListener {

    /**
     * The user picked this contact to chat with.
     */
    void onCreateSessionItem(ContactInfo contactInfo);
}
