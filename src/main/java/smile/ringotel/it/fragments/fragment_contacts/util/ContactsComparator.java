package smile.ringotel.it.fragments.fragment_contacts.util;

import java.util.Comparator;

import smile.android.api.util.diffutils.ContactInfoObject;

/**
 * Orders contact rows by their shown name, ignoring case, the order the alphabet index expects.
 */
public class ContactsComparator implements Comparator<ContactInfoObject> {

    @Override
    public int compare(ContactInfoObject first, ContactInfoObject second) {
        return ContactInfoComparator.compareNames(String.valueOf(first), String.valueOf(second));
    }
}
