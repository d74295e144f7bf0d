package smile.ringotel.it.sessions.groupsessions;

/**
 * A group chat screen whose member list can be extended.
 */
public interface AddMembers {

    /**
     * Opens the picker for the administrators (true) or the members (false).
     */
    void onListFragmentInteraction(boolean admins);
}
