package smile.ringotel.it.fragments.fragment_contacts.contactlist;

/**
 * A screen hosting a contact list together with its own search field.
 */
public interface IContactFragmentInteractionWithSearchListener extends IContactGroupInterface {

    /**
     * The text typed in the host's search field.
     */
    String getInputText();
}
