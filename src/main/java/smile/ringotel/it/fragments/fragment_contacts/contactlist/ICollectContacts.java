/*
 * Callback receiving finished contact lists: per-section letter-to-position maps plus the flat
 * list of headers and contacts.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import java.util.LinkedHashMap;
import java.util.List;

import smile.android.api.util.diffutils.ContactInfoObject;

public interface ICollectContacts
{

    void reloadContactsList(final LinkedHashMap<String, Integer>[] mapIndexes, final List<ContactInfoObject> infoList);


}
