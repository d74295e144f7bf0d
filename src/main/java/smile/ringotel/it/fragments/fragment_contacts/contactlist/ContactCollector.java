/*
 * Builds the flat row list for the contacts screen from the client's contact stream, plus a letter
 * index for each section. Contacts pass a chain of filters (own entry, features, exclusions,
 * search text, list membership). They are then grouped into four sections by
 * getContactInfoIntegerFunction, and each non-empty section becomes a header row followed by its
 * sorted contact rows. Unless listMode is 3, a phones header, one row per service and one row per
 * named list come first, and list members that are not favorites are dropped. The result pairs
 * four maps of first letter to row position with the row list.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.util.ContactInfoComparator;
import smile.ringotel.it.fragments.fragment_contacts.util.ContactsComparator;

public class ContactCollector {
    private static final String TAG = "ContactCollector";

    /**
     * The shorter overloads default to empty search text, an empty exclusion list and services
     * shown.
     */
    public static Pair<LinkedHashMap<String, Integer>[], List<ContactInfoObject>> collect(int listMode, boolean onlyMobilePhoneOfUser) throws Exception {

        final List<String> listOfExclude = new ArrayList<>();

        return collect("", listOfExclude, listMode, onlyMobilePhoneOfUser, false);
    }

    public static Pair<LinkedHashMap<String, Integer>[], List<ContactInfoObject>> collect(String s, int listMode, boolean onlyMobilePhoneOfUser) throws Exception {

        final List<String> listOfExclude = new ArrayList<>();

        return collect(s, listOfExclude, listMode, onlyMobilePhoneOfUser, false);
    }

    public static Pair<LinkedHashMap<String, Integer>[], List<ContactInfoObject>> collect(List<String> listOfExclude, int listMode, boolean onlyMobilePhoneOfUser) throws Exception {
        return collect("", listOfExclude, listMode, onlyMobilePhoneOfUser, false);
    }

    /**
     * s is the search text (empty means no search) and listOfExclude holds user IDs to leave out.
     * listMode 1 keeps only list members, 2 keeps only non-members, and 3 skips the leading phone,
     * service and list rows. hideServices turns the favorites block into an ordinary section.
     * Nothing is read from the contact stream until the collect call further down, so every filter
     * added before that applies.
     */
    public static Pair<LinkedHashMap<String, Integer>[], List<ContactInfoObject>> collect(String s, List<String> listOfExclude, int listMode, boolean onlyMobilePhoneOfUser, boolean hideServices) throws Exception {
        List<ContactInfoObject> collectorContacts = new ArrayList<>();
        long start = System.currentTimeMillis();

        // Without permission to see users, no contact is placed in the list-member section 2.
        Function<ContactInfo, Integer> sectionOf = getContactInfoIntegerFunction(ClientSingleton.getClassSingleton().getClientConnector().canSeeUsers());

        // The stream is parallel, so these filters and the section function may run on several
        // threads at once.
        Stream<ContactInfo> contactInfoStream = ClientSingleton.getClassSingleton().getContactInfosStream().parallel()
                .filter(contact -> {
                    final boolean isOwnEntry = ClientSingleton.getClassSingleton().getUserID(contact).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                    if (isOwnEntry) { //remove UserContactInfo from Stream<ContactInfo>
                        return false;
                    }

                    if (onlyMobilePhoneOfUser && contact.isSpeedDial()) {
                        return false;
                    }

                    if (contact.isFeature() && !contact.isSlot())
                        return false;

                    if (!listOfExclude.isEmpty() && listOfExclude.contains(ClientSingleton.getClassSingleton().getUserID(contact))) {
                        return false;
                    }

                    // Contacts with an empty name or no global ID are dropped.
                    if ("".equals(contact.getName()) || contact.getGlobalId() == null) {
                        return false;
                    }

                    return true;
                });

        if (!s.isEmpty()) {
            contactInfoStream = contactInfoStream.filter(contact -> MobileApplication.getInstance().isContactInfoInTheList(contact, s));
        }

        // Keeps contacts with a non-zero status, and also those with status 0 that have a
        // non-empty local ID.
        contactInfoStream = contactInfoStream.filter(contact -> contact.getStatus() != 0 ||
                (contact.getLocalId() != null && !contact.getLocalId().isEmpty()));

        if (listMode == 1) {
            contactInfoStream = contactInfoStream.filter(contact -> ClientSingleton.getClassSingleton().isMemberOfList(contact));
        } else if (listMode == 2) {
            contactInfoStream = contactInfoStream.filter(contact -> !ClientSingleton.getClassSingleton().isMemberOfList(contact));
        }

        List<String> listOfGroupNames = new ArrayList<>();
        // Collects the members of every named list. A contact in two lists appears twice, which
        // only affects the contains check below.
        List groupsMembers = new ArrayList<>();

        if (listMode != 3) {
            final ContactInfoObject contactInfoObject = new ContactInfoObject();

            contactInfoObject.setLabel(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_phones")));
            contactInfoObject.setTag("contact_phones");
            collectorContacts.add(contactInfoObject);

            if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
                //Services
                try {
                    List<?> services = ClientSingleton.getClassSingleton().getClientConnector().getServices();
                    ClientSingleton.toLog(TAG, "getServices()=" + services);
                    if (services != null && !services.isEmpty()) {
                        for(int i = 0; i < services.size(); i++) {
                            // Each service is a map: its name gives the label and group name, and
                            // its serviceid becomes the tag. A failure here stops the remaining
                            // services but not the lists block.
                            HashMap<?, ?> service = (HashMap<?, ?>) services.get(i);
                            final ContactInfoObject contactInfoObject1 = new ContactInfoObject();
                            String name = (String)service.get("name");

                            contactInfoObject1.setLabel(name);
                            contactInfoObject1.setTag((String)service.get("serviceid"));
                            contactInfoObject1.setGroupName(name);
                            contactInfoObject1.setServiceContact(true);
                            collectorContacts.add(contactInfoObject1);
                        }
                    }
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "Error : " + e.getLocalizedMessage());
                }
                //Groups
                try {
                    // The list rows follow the HashSet's iteration order, not any sorted order of
                    // the names.
                    HashSet<String> listOfGroups = (HashSet<String>) ClientSingleton.getClassSingleton().getClientConnector().getContactListNames();
                    if (listOfGroups != null && !listOfGroups.isEmpty()) {
                        listOfGroupNames = new ArrayList<>(listOfGroups);
                        for (String name : listOfGroupNames) {
                            final ContactInfoObject contactInfoObject1 = new ContactInfoObject(name);
                            contactInfoObject1.setMode(8);
                            collectorContacts.add(contactInfoObject1);
                            groupsMembers.addAll(ClientSingleton.getClassSingleton().getClientConnector().getContactList(name));
                        }
                    }
                    Log.e("getContactListNames()", "groupsMembers=" + groupsMembers.size());
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "Error : " + e.getLocalizedMessage());
                }
            }
        }

        Collector<ContactInfo, ?, Map<Integer, List<ContactInfo>>> groupByCollector = Collectors.groupingBy(sectionOf);

        // Indexes 0 to 3 match the section numbers. Each map ties an upper-case first letter to
        // the row position of the first contact starting with it.
        LinkedHashMap<String, Integer>[] indexes = new LinkedHashMap[4];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = new LinkedHashMap<>();
        }

        //group members are kept only if they are favorites
        if (!groupsMembers.isEmpty()) {
            // A contact whose user ID is among the list members is kept only if it is a favorite;
            // all others pass.
            contactInfoStream = contactInfoStream.filter(ci -> {
                if (groupsMembers.contains(ClientSingleton.getClassSingleton().getUserID(ci))) {
                    return ci.isFavorite();
                }
                return true;
            });
        }

        // Grouping is by section key. Sections that have no contacts get no entry in
        // contactsBySection and are skipped below.
        Map<Integer, List<ContactInfo>> contactsBySection = contactInfoStream.sorted().collect(groupByCollector);

        // Sections are emitted in the order 0 parking, 1 favorites, 2 list members, 3 others, so
        // row offsets only grow as the index maps are filled.
        for (int i = 0; i <= 3; i++) {
            List<ContactInfo> contactListInfoSection = contactsBySection.get(i);
            if (contactListInfoSection == null || contactListInfoSection.isEmpty()) {
                continue;
            }

            // Favorites become a single mode-9 row at the very top that holds the sorted favorites
            // as parties, and indexes[1] stays empty. Every row already added moves down by one,
            // so the parking positions in indexes[0] are bumped; for example, a parking contact at
            // row 5 becomes row 6. Sections 2 and 3 are measured after the insert and need no
            // shift.
            if (!hideServices && i == 1) {
                final ContactInfoObject contactInfoObject = new ContactInfoObject(i);
                contactInfoObject.setMode(9);
                contactInfoObject.setGroupName(contactInfoObject.toString());
                collectorContacts.add(0, contactInfoObject);
                indexes[0].replaceAll((k, v) -> v + 1);

                contactInfoObject.setParties(contactListInfoSection.stream().sorted(new ContactInfoComparator()).collect(Collectors.toList()));
                continue;
            }

            ContactInfoObject contactInfoObject = new ContactInfoObject(i);
            collectorContacts.add(contactInfoObject);
            // Each contact is wrapped and either cleared of search data or given the search text.
            List<ContactInfoObject> objs = contactListInfoSection.stream().map(contact -> {
                final ContactInfoObject contactInfoObject1 = new ContactInfoObject(contact);
                if (s.isEmpty())
                    contactInfoObject1.clearSearchData();
                else
                    contactInfoObject1.addSearchText(s);
                return contactInfoObject1;
            }).sorted(new ContactsComparator()).collect(Collectors.toList());

            try {
                // The offset is the list size after the header, which is the row of the first
                // contact. If building the index throws, the section's rows are still added.
                setMapIndexApi24(objs, indexes[i], collectorContacts.size());
            } catch (Exception e) {}

            collectorContacts.addAll(objs);
        }

        ClientSingleton.toLog(TAG, "cnts: " + collectorContacts.size() + " done: " + (System.currentTimeMillis() - start) + " ms");

        return new Pair<>(indexes, collectorContacts);
    }

    /**
     * True only when the status is non-zero, a status of 3 does not come with state -1, any slot
     * is in state 8, and the app-level contact status is not 3.
     */
    private static boolean isActiveContact(final ContactInfo contact) {
        return contact.getStatus() != 0 &&
                (contact.getStatus() != 3 ||
                        contact.getState() != -1) && (!contact.isSlot() || contact.getState() == 8) && MobileApplication.getContactStatus(contact) != 3;
    }

    /**
     * Maps a contact to its section: 0 for a slot in state 8, 1 for a non-slot favorite, 2 for a
     * list member when canSeeUsers, otherwise 3. The checks run in that order, so a favorite that
     * is also a list member lands in 1.
     */
    private static Function<ContactInfo, Integer> getContactInfoIntegerFunction(final boolean canSeeUsers) {
        Function<ContactInfo, Integer> integerFunction;
        if (canSeeUsers) {
            integerFunction = contact -> {
                if (contact.isSlot() && contact.getState() == 8) //if Parking
                    return 0;
                if (contact.isFavorite() && !contact.isSlot()) //if Favorites
                    return 1;
                if (ClientSingleton.getClassSingleton().isMemberOfList(contact)) //if Group
                    return 2;
                return 3;
            };
        } else {
            integerFunction = contact -> {
                if (contact.isSlot() && contact.getState() == 8) //if Parking
                    return 0;
                if (contact.isFavorite() && !contact.isSlot()) //if Favorites
                    return 1;
                return 3;
            };
        }
        return integerFunction;
    }

    private static void setMapIndexApi24(List<ContactInfoObject> list, LinkedHashMap<String, Integer> map, int offset) {
        // Takes the upper-cased first character of each row's text, and putIfAbsent keeps only the
        // first position for each letter. Example: rows "anna", "Alex", "bob" at offset 10 give A
        // to 10 and B to 12.
        List<String> strings = list.stream().map(contactInfoObject -> String.valueOf(contactInfoObject.toString().charAt(0)).toUpperCase()).collect(Collectors.toList());

        for (int i = 0; i < strings.size(); i++) {
            map.putIfAbsent(String.valueOf(strings.get(i).charAt(0)), i + offset);
        }
    }
}
