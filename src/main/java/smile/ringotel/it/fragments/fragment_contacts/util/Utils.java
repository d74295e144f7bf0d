package smile.ringotel.it.fragments.fragment_contacts.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;

/**
 * Searches in the contact lists of the screens. A contact matches as in the main contact list: by
 * its shown name, its name or its phone numbers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The contact rows that match the text. An empty text gives the whole list back, section rows
     * included; otherwise only contact rows are returned.
     */
    public static List<ContactInfoObject> findContacts(List<ContactInfoObject> list, String text) {
        if (text == null || text.trim().isEmpty()) {
            return new ArrayList<>(list);
        }
        Predicate<ContactInfo> filter = ClientSingleton.getClassSingleton().getContactInfoByPrefixFilter(text.trim());
        return list.stream()
                .filter(item -> item.getContactInfo() != null && filter.test(item.getContactInfo()))
                .collect(Collectors.toList());
    }

    /**
     * The contact rows of the list that match the prefix; title rows are left out.
     */
    public static List<AddItemObject> findContactsInList(List<AddItemObject> list, String prefix) {
        Predicate<ContactInfo> filter = ClientSingleton.getClassSingleton().getContactInfoByPrefixFilter(prefix == null ? "" : prefix.trim());
        return list.stream()
                .filter(item -> item.getContactInfo() != null && filter.test(item.getContactInfo()))
                .collect(Collectors.toList());
    }
}
