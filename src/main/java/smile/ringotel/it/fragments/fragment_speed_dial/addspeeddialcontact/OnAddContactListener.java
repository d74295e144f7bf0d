package smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact;

/**
 * Host of the contact picker of a speed dial entry.
 */
public interface OnAddContactListener {

    void onAddContact(int position, boolean longPress);

    /**
     * The contact was picked for the entry.
     */
    void onAddContact(Object contact);

    /**
     * A typed number, not in the contacts, was given for the entry.
     */
    void onAddNewContact(String number);
}
