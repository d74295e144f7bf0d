/*
 * Builds the sectioned contact list for the contacts screen from the client connector's contacts
 * and hands it to an ICollectContacts listener through reloadContactsList. Contacts are filtered
 * by speed-dial, feature, excluded line member, search prefix, name and id rules and by
 * filterMode, then split into four sections: parked slots in state 8, favorites, list members and
 * the rest. Each non-empty section enters the flat list as a header object followed by its sorted
 * contacts, while mapIndexes records per section where each initial letter starts. run picks a
 * stream-based path on API 24 and up and an iterator-based one below.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.util.ContactsComparator;

public class CollectContactsRunnable implements Runnable
{
    /**
     * Search text; empty means no text filter. isContains uses it as given against text that has
     * been lowercased and stripped of whitespace and parentheses.
     */
    private String prefix = "";
    /**
     * User IDs to leave out of the list; an empty list turns this exclusion off.
     */
    private List<String> lineInfoMembers = new ArrayList<>();
    /**
     * One letter-to-position index per section 0 to 3, filled as sections are laid out and passed
     * to reloadContactsList; the constructor creates all four so none is null.
     */
    private final LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[4];
    /**
     * Contact id to list position, collected across sections by setMapIndexApi24 or
     * setMapIndexApi23.
     */
    private final Map<String, Integer> contactsIndexes = new HashMap<>();
    private final ICollectContacts iCollectContacts;
    /**
     * 1 keeps only list members and 2 only non-members; in the API 24 path, 3 also leaves out the
     * phone and service group entries.
     */
    private final int filterMode;
    private final boolean isWithoutSpeedDials;

    public CollectContactsRunnable(ICollectContacts iCollectContacts, List<String> infoMembers, int filterMode,
                                   boolean isWithoutSpeedDials)
    {
        this.iCollectContacts = iCollectContacts;
        this.lineInfoMembers = infoMembers;
        this.filterMode = filterMode;
        this.isWithoutSpeedDials = isWithoutSpeedDials;
        for (int i = 0; i < mapIndexes.length; i++)
            mapIndexes[i] = new LinkedHashMap<>();
    }

    public CollectContactsRunnable(ICollectContacts iCollectContacts, String prefix, int filterMode,
                                   boolean isWithoutSpeedDials) {
        // Prefix searches pass a fresh empty list, so no line members are excluded.
        this(iCollectContacts, new ArrayList<>(), filterMode, isWithoutSpeedDials);
        this.prefix = prefix;
    }

    @Override
    public void run()
    {
       // Below API 24 the iterator-based path runs, since the stream path uses java.util.stream
       // and java.util.function. An exception in the stream path is only printed, and
       // reloadContactsList is then not called for that run.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
           collectApi23();
       else
           try { collectApi24();} catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Synchronized so two runs on the same instance do not fill mapIndexes and contactsIndexes at
     * once. With no client connector it returns without calling the listener.
     */
    private synchronized void collectApi24() throws Exception {

        ClientConnector clientConnector =
                ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null)
            return;
        List<ContactInfoObject> cnts = new ArrayList<>();
        long timeSpent = System.currentTimeMillis();
        // The first matching rule picks the section, so order matters: a slot in state 8 is
        // section 0 even if favorite, a non-slot favorite is 1 even if also a list member, other
        // list members are 2, everything else 3.
        final Function<ContactInfo, Integer> groupBy = contactInfo ->
        {
            if (contactInfo.isSlot() && contactInfo.getState() == 8)
                return 0;
            if (contactInfo.isFavorite() && !contactInfo.isSlot())
                return 1;
            if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
                return 2;

            return 3;
        };

        // The stream is lazy, so none of these filters, nor those added below, runs until
        // groupingBy collects it. distinct relies on ContactInfo equality; the filter drops speed
        // dials when asked, features that are not slots, excluded line members, empty names and
        // contacts without a global id.
        Stream<ContactInfo> contactInfoStream =
                StreamSupport.stream(
                    Spliterators.<ContactInfo>spliteratorUnknownSize((Iterator<ContactInfo>) clientConnector.getContactInfos(),
                            Spliterator.ORDERED), false)
                        .distinct()
                        .filter(contactInfo ->
                            !(isWithoutSpeedDials && contactInfo.isSpeedDial()) &&
                                    !(contactInfo.isFeature() && !contactInfo.isSlot()) &&
                                    !(!lineInfoMembers.isEmpty() &&
                                            lineInfoMembers.contains(ClientSingleton
                                                    .getClassSingleton().getUserID(contactInfo))) &&
                                    !"".equals(contactInfo.getName()) &&
                                    contactInfo.getGlobalId() != null);

        if (!prefix.isEmpty())
            contactInfoStream = contactInfoStream.filter(this::isContains);

        // Drops contacts whose status is 0 and that have no local id; either a nonzero status or a
        // local id keeps the contact.
        contactInfoStream = contactInfoStream.filter(contactInfo ->
                contactInfo.getStatus() != 0 ||
                        !(contactInfo.getLocalId() == null || contactInfo.getLocalId().isEmpty()));

        if (filterMode == 1)
            contactInfoStream = contactInfoStream.filter(contactInfo ->
                    ClientSingleton.getClassSingleton().isMemberOfList(contactInfo));
        else if (filterMode == 2)
            contactInfoStream = contactInfoStream.filter(contactInfo ->
                    !ClientSingleton.getClassSingleton().isMemberOfList(contactInfo));

        // Group entries of type 7 go at the very top: first the phones entry labelled from the
        // contact_phones string, then one per service with its name as label and serviceid as tag.
        if (filterMode != 3)
        {
            ContactInfoObject phoneGroup = new ContactInfoObject(7);
            phoneGroup.setLabel(ClientSingleton.getApplicationContext()
                    .getString(ClientSingleton.getClassSingleton()
                            .getStringResourceId("contact_phones")));
            phoneGroup.setTag("contact_phones");
            cnts.add(phoneGroup);

            if (ClientSingleton.getClassSingleton().getClientConnector() != null)
            {
                final List<HashMap<String, String>> serviceList =
                        ClientSingleton.getClassSingleton().getClientConnector().getServices();
                ClientSingleton.toLog(getClass().getSimpleName(),
                        "getServices()=" + serviceList);
                if (serviceList != null && !serviceList.isEmpty())
                    for (int i = 0; i < serviceList.size(); i++) {
                        HashMap<String, String> serviceMap = serviceList.get(i);
                        ContactInfoObject serviceGroup = new ContactInfoObject(7);

                        serviceGroup.setLabel(serviceMap.get("name"));
                        serviceGroup.setTag(serviceMap.get("serviceid"));
                        cnts.add(serviceGroup);
                    }
            }
        }

        // Maps section number to its contacts; a section with no contacts has no key, so get
        // returns null for it.
        Map<Integer, List<ContactInfo>> contactsBySection = contactInfoStream
                .collect(Collectors.groupingBy(groupBy));

        // Sections are appended in order 0 to 3, each as a header object carrying the section
        // number followed by its contacts wrapped and sorted by ContactsComparator. cnts.size()
        // after adding the header is the index the first contact will take: with the phones entry,
        // one service and a header it is 3.
        for (int i = 0; i <= 3; i++) {
            final List<ContactInfo> contactInfos = contactsBySection.get(i);
            if (contactInfos == null || contactInfos.isEmpty())
                continue;

            cnts.add(new ContactInfoObject(i));
            final List<ContactInfoObject> filtered = contactInfos
                    .stream()
                    .map(ContactInfoObject::new)
                    .sorted(new ContactsComparator())
                    .collect(Collectors.toList());

            // If building the indexes throws, for example when Collectors.toMap meets a duplicate
            // key, the section's contacts are still added but its letter index may stay empty.
            try {
                setMapIndexApi24(filtered, mapIndexes[i], cnts.size());
            } catch (Exception ignored) { }
            cnts.addAll(filtered);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "cnts: "+ cnts.size() +
                    " done: " + (System.currentTimeMillis() - timeSpent) + " ms");

        iCollectContacts.reloadContactsList(mapIndexes, cnts);
    }

    /**
     * True only when status is nonzero, status 3 is not paired with state -1, any slot is in state
     * 8, and MobileApplication.getContactStatus is not 3.
     */
    private static boolean isVisibleContact(ContactInfo contactInfo) {
        return contactInfo.getStatus() != 0 &&
                !(contactInfo.getStatus() == 3 &&
                        contactInfo.getState() == -1) &&
                !(contactInfo.isSlot() && contactInfo.getState() != 8) &&
                MobileApplication.getContactStatus(contactInfo) != 3;
    }

    /**
     * Unlike the stream path, this one calls reloadContactsList even without a client connector,
     * passing an empty list, and after an exception it logs and still delivers whatever cnts
     * holds.
     */
    private void collectApi23() {
        Map<String, Integer> tempIndexes = new HashMap<>();
        long timeSpent = System.currentTimeMillis();
        List<ContactInfoObject> cnts = new ArrayList<>();
        List<String> contacts = new ArrayList<>();
        ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts UpdateThreadPoolManager");
        if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
            try {
                List<ContactInfoObject> parking = new ArrayList<>();
                List<ContactInfoObject> favorite = new ArrayList<>();
                List<ContactInfoObject> members = new ArrayList<>();
                List<ContactInfoObject> contactsGlob = new ArrayList<>();

                Iterator cis = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                while (cis.hasNext()) {
                    ContactInfo ci = (ContactInfo) cis.next();
                    // De-duplicates by user ID: the first contact with a given ID wins. The ID is
                    // recorded before the filters below, so a filtered-out contact still blocks
                    // later ones with the same ID.
                    if (contacts.contains(ClientSingleton.getClassSingleton().getUserID(ci)))
                        continue;
                    contacts.add(ClientSingleton.getClassSingleton().getUserID(ci));

                    // Skips a contact when any of these holds: status 0 without local id,
                    // filterMode 1 and not a list member, filterMode 2 and a list member, both
                    // name and string form empty, an unwanted speed dial, a non-slot feature, an
                    // excluded line member, or a prefix miss.
                    if ((ci.getStatus() == 0 && (ci.getLocalId() == null ||
                            ci.getLocalId().isEmpty())) ||
                            ((filterMode == 1 && !ClientSingleton.getClassSingleton()
                                    .isMemberOfList(ci)) ||
                            (filterMode == 2 && ClientSingleton.getClassSingleton()
                                    .isMemberOfList(ci))) ||
                            ((ci.getName() == null || ci.getName().isEmpty()) &&
                            (ci.toString() == null || ci.toString().isEmpty())) ||
                            (isWithoutSpeedDials && ci.isSpeedDial()) ||
                            (ci.isFeature() && !ci.isSlot()) ||
                            (!lineInfoMembers.isEmpty() && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(ci))) ||
                            (!prefix.isEmpty() && !isContains(ci)))
                        continue;

                    ContactInfoObject cg = new ContactInfoObject(ci);
                    if ("".equals(ci.getName()) || ci.getGlobalId() == null)
                        continue;

                    // Same precedence as the section rules of the stream path: parked slot, then
                    // favorite, then list member, then the rest.
                    if (cg.isParkingSlot() && cg.getState() == 8)
                        parking.add(cg);
                    else if (cg.isFavorite() && !cg.isParkingSlot())
                        favorite.add(cg);
                    else if (cg.isMemberOfList())
                        members.add(cg);
                    else
                        contactsGlob.add(cg);
                }
                if (!parking.isEmpty()) {
                    cnts.add(new ContactInfoObject(0));
                    // setMapIndexApi23 sorts the list in place, so it must run before addAll for
                    // the recorded positions to match the order in cnts.
                    setMapIndexApi23(parking, mapIndexes[0], cnts.size());
                    cnts.addAll(parking);
                    Log.e(getClass().getSimpleName(), "parking " + parking);
                }

                if (!favorite.isEmpty()) {
                    cnts.add(new ContactInfoObject(1));
                    setMapIndexApi23(favorite, mapIndexes[1], cnts.size());
                    cnts.addAll(favorite);
                }

                if (!members.isEmpty()) {
                    cnts.add(new ContactInfoObject(2));
                    setMapIndexApi23(members, mapIndexes[2], cnts.size());
                    cnts.addAll(members);
                }

                if (!contactsGlob.isEmpty()) {
                    cnts.add(new ContactInfoObject(3));
                    setMapIndexApi23(contactsGlob, mapIndexes[3], cnts.size());
                    cnts.addAll(contactsGlob);
                }
                contacts.clear();
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts total cnts.size=" + cnts.size() +
                            " done: " + (System.currentTimeMillis() - timeSpent) + " ms");
        }

        iCollectContacts.reloadContactsList(mapIndexes, cnts);
    }

    /**
     * Matches when the contact's string form, lowercased and stripped of spaces and parentheses,
     * contains prefix, or when any phone detail does; e.g. (044) 123 45 becomes 04412345 and
     * matches 0441. A detail value may be a Map, whose value entry is used, or another object,
     * whose string form is used.
     */
    private boolean isContains(ContactInfo contactInfo) {
        if (contactInfo.toString().toLowerCase().replaceAll("\\s+|\\(|\\)", "")
                .contains(prefix))
            return true;

        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
            String phone = detail.getValue() instanceof Map ?
                    (String) ((Map) detail.getValue()).get("value") :
                    detail.getValue().toString();
            if (phone != null && !phone.isEmpty() &&
                    phone.replaceAll("\\s+|\\(|\\)", "").toLowerCase().contains(prefix))
                return true;
        }

        return false;
    }

    /**
     * Expects contactInfos already sorted and position to be the index of its first element in the
     * output list.
     */
    private void setMapIndexApi24(List<ContactInfoObject> contactInfos,
                                  LinkedHashMap<String, Integer> mapIndexes,
                                  int position) {
        AtomicInteger nextPosition = new AtomicInteger(position);

        // Keeps one contact per user ID, then maps each kept contact's id to the next value
        // counted up by nextPosition, merging the result into contactsIndexes.
        contactsIndexes.putAll(contactInfos.stream()
                .filter(ClientSingleton.getClassSingleton()
                        .distinctByKey(c -> ClientSingleton.getClassSingleton()
                                .getUserID(c.getContactInfo())))
                .collect(Collectors.toMap(
                        contact -> ClientSingleton.getClassSingleton()
                                .geContactInfoID(contact),
                        contact -> nextPosition.incrementAndGet())));

        // Records the position of the first contact for each uppercase initial; the list is
        // sorted, so that is where the letter starts. With position 4 and names Adam, Alice, Bob:
        // A maps to 4, putIfAbsent keeps it when Alice comes, and B maps to 6.
        final List<String> initials = contactInfos.stream()
                .map(contact -> String.valueOf(contact.toString().charAt(0)).toUpperCase())
                .collect(Collectors.toList());

        for (int j = 0; j < initials.size(); j++) {
            final String s = initials.get(j);
            mapIndexes.putIfAbsent(s, position + j);
        }
    }

    /**
     * Sorts contacts in place, then records each new uppercase initial at position plus index,
     * skipping null or empty names, and stores every contact's user ID with that same position in
     * contactsIndexes.
     */
    private void setMapIndexApi23(List<ContactInfoObject> contacts,
                                  LinkedHashMap<String, Integer> mapIndexes,
                                  int position) {
        sort(contacts);
        for (int index = 0; index < contacts.size(); index++) {
            ContactInfoObject contact = contacts.get(index);

            String name = contact.toString();
            String firstLetter = name != null && !name.isEmpty() ?
                    String.valueOf(name.charAt(0)).toUpperCase() : null;

            if (firstLetter != null && !mapIndexes.containsKey(firstLetter))
                mapIndexes.put(firstLetter, position + index);

            contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(contact),
                    position + index);
        }
    }

    /**
     * In-place sort with ContactsComparator, the same order the stream path applies.
     */
    private void sort(List<ContactInfoObject> cnts) {
        Collections.sort(cnts, new ContactsComparator());
    }
}
