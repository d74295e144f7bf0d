/*
 * Sorts contacts alphabetically by their toString text.
 */
package smile.ringotel.it.fragments.fragment_contacts.util;

import java.util.Comparator;

import smile.cti.client.ContactInfo;

/**
 * Orders contacts by their shown name, ignoring case.
 */
public class ContactInfoComparator implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo first, ContactInfo second) {
        // A null contact compares as the text "null".
        return compareNames(String.valueOf(first), String.valueOf(second));
    }

    static int compareNames(String first, String second) {
        int result = first.compareToIgnoreCase(second);
        // Ties that ignore case fall back to exact order, so "Anna" precedes "anna" and the order
        // stays consistent.
        return result != 0 ? result : first.compareTo(second);
    }
}
