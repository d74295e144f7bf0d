package smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder;

import smile.cti.client.SessionInfo;

/**
 * Host of the new-chat list, whose rows are contacts and existing group chats.
 */
public interface OnSessionsListener extends smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener {

    /**
     * The user picked this existing chat.
     */
    void onCreateSessionItem(SessionInfo sessionInfo);
}
