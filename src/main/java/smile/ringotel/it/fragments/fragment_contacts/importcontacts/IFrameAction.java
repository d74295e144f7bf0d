package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

/**
 * A fragment with a selectable list, as its list adapter reports to it.
 */
public interface IFrameAction {

    void setProgressBarVisibility(int visibility);

    /**
     * Called with true when the list is empty.
     */
    void setListViewVisibility(boolean isEmpty);

    void setSelectedContactsCount(int count);

    void setSelectedObjectsCount(int count);

    /**
     * The user id of the contact to select first, or null.
     */
    String wasUpdated();
}
