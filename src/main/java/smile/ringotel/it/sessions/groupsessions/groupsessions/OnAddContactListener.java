package smile.ringotel.it.sessions.groupsessions.groupsessions;

/**
 * A screen editing the members of a group (a group chat or a contact group).
 */
public interface OnAddContactListener {

    /**
     * Opens the contact picker for the administrators (true) or the members (false).
     */
    void onAddMember(boolean isAdmins);

    /**
     * The row at the position was ticked (true) or unticked.
     */
    void onAddContact(int position, boolean checked);

    /**
     * The contact or chat was picked.
     */
    void onAddContact(Object item);
}
